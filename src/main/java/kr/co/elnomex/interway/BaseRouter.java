/*
 * Shared base for routers that forward MQ messages and can record them in MongoDB. sendFmq logs a
 * key-sorted dump of the message unless its COMMAND is VEHICLE_LOCATION_EVENT, then sends a clone
 * that carries mySubject as sender and the given target as receiver. addMongoLog turns a command,
 * its endpoints, content and a field map into a HisLogMessage and inserts it, but only when
 * addHistory is true. Spring injects the MongoTemplate and MQClient, and mySubject and addHistory
 * come through the setters.
 */
package kr.co.elnomex.interway;

import java.util.Map;

import kr.tordetor.fmq.MQClient;
import kr.tordetor.fmq.MQMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;

public abstract class BaseRouter implements InitializingBean{

    private static final Logger logger = LoggerFactory.getLogger(BaseRouter.class);

    protected String mySubject;

    @Autowired
    private MongoTemplate mongo;
    @Autowired
    MQClient mq;

    private boolean addHistory;

    public void setAddHistory(boolean addHistory) {
        this.addHistory = addHistory;
    }

    public boolean isAddHistory() {
        return addHistory;
    }

    public void setMySubject(String mySubject){
        this.mySubject = mySubject;
    }

    protected String getMySubject(){
        return mySubject;
    }

    /**
     * Empty by default, so a subclass that needs setup after Spring sets its properties must
     * override it.
     */
    public void afterPropertiesSet() throws Exception{}

    /**
     * Field keys read from message maps; the six ID keys are used only by addMongoLog.
     */
    final String COMMAND = "COMMAND";
    private final String CARRIERID = "CARRIERID";
    private final String FROMMACHINEID = "FROMMACHINEID";
    private final String MACHINEID = "MACHINEID";
    private final String LOTID = "LOTID";
    private final String SUBID = "SUBID";
    private final String DEVICEID = "DEVICEID";

    /**
     * The platform line separator plus four spaces, so each key=value in the log dump starts on
     * its own indented line.
     */
    static final String NEWLINE = System.getProperty("line.separator", "\n") +"    ";

    /**
     * MQ 메시지를 로그에 남긴 뒤(VEHICLE_LOCATION_EVENT 제외) 복사본을 대상에게 전송한다.
     * @param from 로그에 표시할 송신자
     * @param to 수신 대상
     * @param mqmsg 전송할 메시지
     */
    void sendFmq(String from, String to, MQMessage mqmsg ){
        String cmd = mqmsg.getFieldV(COMMAND);

        if( !cmd.equals( "VEHICLE_LOCATION_EVENT"))
        {
            // Sorting by key keeps the dump order fixed: fields {LOTID=L1, CARRIERID=C1} log as
            // CARRIERID=C1 and then LOTID=L1.
            String[] kvs = mqmsg.getFields().entrySet().stream().sorted(Map.Entry.comparingByKey()).map(x-> x.getKey() + "=" + x.getValue() ).toArray(String[]::new);
            logger.info( "{} {} [{}->{}] {}", getClass().getSimpleName() , cmd, from, to, NEWLINE + String.join(NEWLINE, kvs) );
        }

        // Only the clone gets the names, and its sender is always mySubject; the from argument
        // appears in the log line only.
        MQMessage cp = (MQMessage)mqmsg.clone();
        cp.setFromName( getMySubject() );
        cp.setToName( to );

        mq.send( cp );
    }

    void addMongoLog(String cmd, String from, String to, String content, Map<String, Object> fields ) {
        try {
            // Checked inside the try, so when history is off nothing is built or inserted.
            if (!isAddHistory()) return;

            HisLogMessage hlm = new HisLogMessage();
            hlm.setCommand(cmd);
            hlm.setMessage(content);
            hlm.setFromApp(from);
            hlm.setToApp(to);

            // FROMMACHINEID, MACHINEID and DEVICEID all write machineID, so if more than one is
            // present, the one the map yields last wins. A null value throws here, and the catch
            // below logs it with no insert.
            fields.forEach((key, val) -> {
                if (key.equals(CARRIERID)) hlm.setCarrierID(val.toString());
                if (key.equals(LOTID)) hlm.setLotID(val.toString());
                if (key.equals(SUBID)) hlm.setSubID(val.toString());
                if (key.equals(FROMMACHINEID)) hlm.setMachineID(val.toString());
                if (key.equals(MACHINEID)) hlm.setMachineID(val.toString());
                if (key.equals(DEVICEID)) hlm.setMachineID(val.toString());
            });

            mongo.insert(hlm);
        } catch (Exception e) {
            logger.error("Exception=", e);
        }
    }
}
