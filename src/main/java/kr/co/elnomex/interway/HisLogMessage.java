/*
 * MongoDB document for the HisIwLog collection, one per history record that BaseRouter.addMongoLog
 * inserts. Each property maps to a capitalised document field, with AddTime given order 0.
 * AddTime, CarrierID and LotID carry indexes for history lookups. The four ID fields start as
 * empty strings, so an ID that is never set is stored as "" rather than null. Command, app names
 * and message stay null unless set.
 */
package kr.co.elnomex.interway;

import java.util.Date;

import org.springframework.data.mongodb.core.index.Indexed;
import org.springframework.data.mongodb.core.mapping.Document;
import org.springframework.data.mongodb.core.mapping.Field;

@Document(collection="HisIwLog")
public class HisLogMessage {

    @Indexed
    @Field(value = "AddTime", order=0)
    private Date addTime = new Date();

    @Field("Command")
    private String command;

    @Field("FromApp")
    private String fromApp;

    @Field("ToApp")
    private String toApp;

    // 히스토리 추적을 위한 ID
    @Indexed
    @Field("CarrierID")
    private   String carrierID = "";

    @Indexed
    @Field("LotID")
    private   String lotID = "";

    @Field("SubID")
    private   String subID = "";

    /**
     * Takes whichever of FROMMACHINEID, MACHINEID or DEVICEID addMongoLog applied last.
     */
    @Field("MachineID")
    private   String machineID = "";

    @Field("Message")
    private String message;

    /**
     * The field initializer has already set addTime, so the stored time is the moment of
     * construction either way.
     */
    public HisLogMessage(){
        setAddTime( new Date() );
    }

    public Date getAddTime() {
        return addTime;
    }

    public void setAddTime(Date addTime) {
        this.addTime = addTime;
    }

    public void setCommand(String command){ this.command = command;}

    public String getCommand(){ return this.command; }

    public String getMachineID() {
        return machineID;
    }

    public void setMachineID(String machineID) {
        this.machineID = machineID;
    }

    public String getToApp() {
        return toApp;
    }

    public void setToApp(String toApp) {
        this.toApp = toApp;
    }

    public String getCarrierID() {
        return carrierID;
    }

    public void setCarrierID(String carrierID) {
        this.carrierID = carrierID;
    }

    public String getLotID() {
        return lotID;
    }

    public void setLotID(String lotID) {
        this.lotID = lotID;
    }

    public String getSubID() {
        return subID;
    }

    public void setSubID(String subID) {
        this.subID = subID;
    }

    public String getFromApp() {
        return fromApp;
    }

    public void setFromApp(String fromApp) {
        this.fromApp = fromApp;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
