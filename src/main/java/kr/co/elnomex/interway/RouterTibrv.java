/*
 * Bridges a TIBCO Rendezvous bus and the FMQ side of the router: messages that arrive on this
 * router's own subject are sorted by their COMMAND field and re-sent through FMQ to RTD or MCS,
 * and sendTib sends FMQ messages back out on Rendezvous. afterPropertiesSet must run first,
 * because it opens Rendezvous, builds the transport that sendTib uses, and starts the listener and
 * dispatcher that drive onMsg. onMsg checks whether the router is active, logs the message,
 * screens out repeats against a short list of recent message texts, and then passes the command to
 * the four per-source handlers. Each handler forwards through small onRecdXToY methods; the ones
 * that target APS or ECIM have empty bodies, so those routes send nothing.
 */
package kr.co.elnomex.interway;

import com.tibco.tibrv.Tibrv;
import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.util.List;

import kr.tordetor.fmq.MQMessage;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.LamUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouterTibrv extends BaseRouter implements TibrvMsgCallback {

    private static final Logger logger = LoggerFactory.getLogger(RouterTibrv.class);

    /**
     * Stays null until afterPropertiesSet builds it; sendTib calls send on it inside its try
     * block, so a send before setup is only logged.
     */
    private TibrvRvdTransport tibco;

    /**
     * service, network and daemon are passed unchanged to the TibrvRvdTransport constructor.
     */
    private String service;
    private String network;
    private String daemon;
    /**
     * Default gate for outbound Rendezvous sends in sendTib; a caller's force flag bypasses it.
     */
    private boolean sendTibrv;
    /**
     * The subject fields are passed as the "from" argument of sendFmq and name the source system
     * of a forwarded message.
     */
    private String subjectAPS;
    private String subjectRTD;
    private String subjectMCS;
    private String subjectECIM;
    /**
     * The name fields are passed as the "to" argument of sendFmq and name the FMQ destination.
     */
    private String nameMCS;
    private String nameRTD;

    public void setSubjectAPS(String subjectAPS) {
        this.subjectAPS = subjectAPS;
    }

    public void setSubjectRTD(String subjectRTD) {
        this.subjectRTD = subjectRTD;
    }

    public void setSubjectMCS(String subjectMCS) {
        this.subjectMCS = subjectMCS;
    }

    public void setSubjectECIM(String subjectECIM) {
        this.subjectECIM = subjectECIM;
    }

    public void setSendTibrv(boolean sendTibrv) {
        this.sendTibrv = sendTibrv;
    }

    public boolean isSendTibrv() {
        return sendTibrv;
    }

    public void setDaemon(String daemon) {
        this.daemon = daemon;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setNameMCS(String nameMCS) {
        this.nameMCS = nameMCS;
    }

    public void setNameRTD(String nameRTD) {
        this.nameRTD = nameRTD;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        super.afterPropertiesSet();

        try {
            // Rendezvous has to be opened before any transport, queue or listener can be created,
            // so this call comes first.
            Tibrv.open(2);
            tibco = new TibrvRvdTransport(service, network, daemon);
            logger.info("Daemon:{}", daemon);
            // The description carries this router's subject behind a fixed "PU-" prefix, e.g. a
            // subject of X gives "PU-X".
            tibco.setDescription(String.format("PU-%s", getMySubject()));

            logger.info("Create RvdTransport MySubject={}", getMySubject());
            TibrvQueue queue = new TibrvQueue();
            // The listener delivers messages sent to getMySubject() into the queue and names this
            // object as the callback, so each one reaches onMsg. Neither the listener nor the
            // dispatcher is kept in a field.
            new TibrvListener(queue, this, tibco, getMySubject(), null);
            logger.info("TibrvListener ProdMode(false) publish mode");
            // The dispatcher runs the queue on its own thread, which means onMsg runs on that
            // thread and not on the thread that called afterPropertiesSet.
            new TibrvDispatcher(queue);
        } catch (TibrvException e) {
            // A failure during setup goes through Assert.isTrue with a false condition and carries
            // the exception text in its message.
            Assert.isTrue(false, "Tibrv.Dispatcher Exception Msg=" + e);
        }
    }

    /**
     * eCIM->IW
     */
    void eCimMsg(String cmd, TibrvMsg msg) throws TibrvException {
        // Each branch logs the command and then forwards it to its targets in the order written. A
        // command that matches no branch is ignored here. For example, LOAD_COMPLETE calls the APS
        // route first, which is empty, so the message in effect goes only to RTD and then to MCS.
        if ( cmd.equals("LOAD_REQUEST") ) {
            logger.info("eCIM->IW TITLE={} MSG={}", cmd, msg);
            onRecdEcimToRTD(msg);
            onRecdEcimToMCS(msg);
        }
        else if ( cmd.equals("LOAD_COMPLETE") ) {
            logger.info("eCIM->IW TITLE={} MSG={}", cmd, msg);
            onRecdEcimToAPS(msg);
            onRecdEcimToRTD(msg);
            onRecdEcimToMCS(msg);
        }
        else if ( cmd.equals("UNLOAD_REQUEST") ) {
            logger.info("eCIM->IW TITLE={} MSG={}", cmd, msg);
            onRecdEcimToRTD(msg);
            onRecdEcimToMCS(msg);
        }
        else if ( cmd.equals("UNLOAD_COMPLETE") ) {
            logger.info("eCIM->IW TITLE={} MSG={}", cmd, msg);
            onRecdEcimToRTD(msg);
            onRecdEcimToMCS(msg);
        }
        else if ( cmd.equals("MACHINE_STATE_EVENT") ) {
            logger.info("eCIM->IW TITLE={} MSG={}", cmd, msg);
            onRecdEcimToRTD(msg);
            onRecdEcimToMCS(msg);
        }
        else if ( cmd.equals("SETUP_TRANSACTION_END") ) {
            logger.info("eCIM->IW TITLE={} MSG={}", cmd, msg);
            // Only RTD receives this command. SETUP_TRANSACTION_END, NEXT_LOT_REQUEST and
            // MACHINE_SETUP_END are the three eCIM commands sent to RTD alone.
            onRecdEcimToRTD(msg);
        }
        else if ( cmd.equals("EXCEPTION") ) {
            logger.info("eCIM->IW TITLE={} MSG={}", cmd, msg);
            onRecdEcimToRTD(msg);
            onRecdEcimToMCS(msg);
        }
        else if ( cmd.equals("LOT_TRACK_IN") ) {
            logger.info("eCIM->IW TITLE={} MSG={}", cmd, msg);
            // LOT_TRACK_IN and LOT_TRACK_OUT also call the APS route, but that route is empty, so
            // only RTD receives them.
            onRecdEcimToRTD(msg);
            onRecdEcimToAPS(msg);
        }
        else if ( cmd.equals("LOT_TRACK_OUT") ) {
            logger.info("eCIM->IW TITLE={} MSG={}", cmd, msg);
            onRecdEcimToRTD(msg);
            onRecdEcimToAPS(msg);
        }
        else if ( cmd.equals("NEXT_LOT_REQUEST") ) {
            logger.info("eCIM->IW TITLE={} MSG={}", cmd, msg);
            onRecdEcimToRTD(msg);
        }
        else if ( cmd.equals("MACHINE_SETUP_END") ) {
            logger.info("eCIM->IW TITLE={} MSG={}", cmd, msg);
            onRecdEcimToRTD(msg);
        }
        else if ( cmd.equals("PORTACCESSMODE") ) {
            logger.info("eCIM->IW TITLE={} MSG={}", cmd, msg);
            onRecdEcimToRTD(msg);
            onRecdEcimToMCS(msg);
        }
        else if( cmd.equals("ALREADY_UNLOAD_REQUEST")) {
            logger.info("eCIM->IW TITLE={} MSG={}", cmd, msg);
            onRecdEcimToRTD(msg);
            onRecdEcimToMCS(msg);
        }
    }

    /**
     * RTD->IW
     */
    void rtdMsg(String cmd, TibrvMsg msg) throws TibrvException {
        // Nearly every RTD command is forwarded to MCS. The ECIM and APS routes used in some
        // branches are empty, so for example SETUP_TRANSACTION_START and MACHINE_SETUP_START send
        // nothing at all.
        if ( cmd.equals("CARRIER_MOVE_REQUEST") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
        }
        else if ( cmd.equals("CARRIER_MOVE_CANCEL_REQUEST") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
        }
        else if ( cmd.equals("CARRIER_DEST_CHANGE_REQUEST") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
        }
        else if ( cmd.equals("DEVICE_INVENTORY_INFO_REQUEST") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
        }
        else if ( cmd.equals("CARRIER_INFO_REPLY") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
        }
        else if ( cmd.equals("CARRIER_INSTALL_REPLY") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
        }
        else if ( cmd.equals("CARRIER_REMOVE_REPLY") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
        }
        else if ( cmd.equals("CARRIER_LOCATION_REQUEST") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
        }
        else if ( cmd.equals("CARRIER_DEST_REPLY") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
        }
        else if ( cmd.equals("PORT_RESERVE_REQUEST") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
            // PORT_RESERVE_REQUEST also calls the ECIM route, but that route is empty, so the
            // message reaches MCS only.
            onRecdRtdToECIM(msg);
        }
        else if ( cmd.equals("SETUP_TRANSACTION_START") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToECIM(msg);
        }
        else if ( cmd.equals("BATCH_MOVE_REQUEST") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
        }
        else if ( cmd.equals("BATCH_MOVE_CANCEL_REQUEST") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
        }
        else if ( cmd.equals("BATCH_DEST_CHANGE_REQUEST") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
        }
        else if ( cmd.equals("BATCH_DEST_REPLY") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
        }
        else if ( cmd.equals("PROCESS_START_REQUEST") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
        }
        else if ( cmd.equals("MACHINE_SETUP_START") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToECIM(msg);
        }
        else if ( cmd.equals("TRANSPORTTYPE_REQUEST") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
        }
        else if ( cmd.equals("DUMMY_RESULT_REPLY") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            // Both DUMMY_ commands go to MCS; their APS call sends nothing.
            onRecdRtdToMCS(msg);
            onRecdRtdToAPS(msg);
        }
        else if ( cmd.equals("DUMMY_DISP_RESULT") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
            onRecdRtdToAPS(msg);
        }
        else if ( cmd.equals("ALREADY_CARRIER_MOVE_REQUEST") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
        }
        else if ( cmd.equals("TRAY_INFO_REQUEST") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
        }
        else if ( cmd.equals("EQP_INFO_REPLY") ) {
            logger.info("RTD->IW TITLE={} MSG={}", cmd, msg);
            onRecdRtdToMCS(msg);
        }
    }

    /**
     * MCS->IW
     */
    @Deprecated
    void mcsMsg(String cmd, TibrvMsg msg) throws TibrvException {
        // onMsg still calls this handler for every message that passes the duplicate check, so
        // these routes remain active. Most commands go to RTD. The branches that also call the APS
        // route send nothing more through it.
        if ( cmd.equals("CARRIER_DEST_REQUEST") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("CARRIER_MOVE_START_EVENT") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("CARRIER_MOVE_COMPLETE_EVENT") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
            onRecdMcsToAPS(msg);
        }
        else if ( cmd.equals("CARRIER_INFO_REQUEST") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("CARRIER_INSTALL_REQUEST") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("CARRIER_REMOVE_REQUEST") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("CARRIER_MOVE_CANCEL_EVENT") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
            onRecdMcsToAPS(msg);
        }
        else if ( cmd.equals("DEVICE_STATUS_EVENT") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("CARRIER_MOVE_REPLY") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("CARRIER_DEST_CHANGE_REPLY") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("CARRIER_MOVE_CANCEL_REPLY") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("DEVICE_INVENTORY_INFO_REPLY") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("DEVICE_INVENTORY_INFO_EVENT") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("CARRIER_LOCATION_REPLY") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("ZONE_CAPACITY_EVENT") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("VEHICLE_LOCATION_EVENT") ) {
            // VEHICLE_LOCATION_EVENT is logged only at debug level, and its one route, toward
            // ECIM, is empty, so this router forwards it nowhere.
            logger.debug("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToECIM(msg);
        }
        else if ( cmd.equals("DEVICE_CARRIER_INFO_EVENT") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("BATCH_MOVE_REPLY") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("BATCH_DEST_REQUEST") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("BATCH_MOVE_CANCEL_REPLY") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("BATCH_DEST_CHANGE_REPLY") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("PROCESS_START_REPLY") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("TRANSPORTTYPE_INFO") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("VEHICLE_ALARM_SET_EVENT") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
            onRecdMcsToAPS(msg);
        }
        else if ( cmd.equals("VEHICLE_ALARM_CLEAR_EVENT") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
            onRecdMcsToAPS(msg);
        }
        else if ( cmd.equals("CARRIER_LOCATION_INFO") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("VEHICLE_LOCATION_INFO") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("TRANSFER_NACK_INFO") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("ALREADY_CARRIER_MOVE_REPLY") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
            onRecdMcsToAPS(msg);
        }
        else if( cmd.equals("DISP_FLAG_DOWN_REQUEST") ) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if(cmd.equals("RETICLE_STORED_INFO")) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if(cmd.equals("RETICLE_MAPPING_INFO")) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if(cmd.equals("EMPTY_CARRIER_INFO")) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg);
            onRecdMcsToRTD(msg);
        }
        else if ( cmd.equals("TRAY_INFO_EVENT")) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg.toString());
            onRecdMcsToRTD(msg);
        }
        else if( cmd.equals("EQP_INFO_REQ")) {
            logger.info("MCS->IW TITLE={} MSG={}", cmd, msg.toString());
            onRecdMcsToRTD(msg);

        }
    }

    /**
     * APS->IW
     */
    void apsMsg(String cmd, TibrvMsg msg) throws TibrvException {
        // The only APS command handled here. It goes to RTD first and then to MCS, both over FMQ.
        if ( cmd.equals("DUMMY_RESULT_REQUEST") ) {
            logger.info("APS->IW TITLE={} MSG={}", cmd, msg);
            onRecdApsToRTD(msg);
            onRecdApsToMCS(msg);
        }
    }

    /**
     * Holds the full toString() text of recently received messages, for duplicate detection in
     * onMsg; it is built by LamUtils.newFixedList(10) and is touched only in onMsg.
     */
    private List<String> dupMsgs = LamUtils.newFixedList(10);

    @Override
    public void onMsg(TibrvListener listener, TibrvMsg msg) {
        // mq comes from BaseRouter. While it is not activated, a message is dropped before any
        // logging, duplicate tracking or forwarding takes place.
        if (!mq.isActivated()) return; // ignore all message while deactivated

        try {
            // The marker field is added to the received message itself, before any toString()
            // call, so the logs, the Mongo record, the duplicate-check text and the FMQ conversion
            // in sendFmq all include it.
            msg.add("MsgFromTibrv", true);
            // If the COMMAND field cannot be read or converted, the exception is caught at the
            // bottom and the message is neither tracked nor forwarded.
            String cmd = msg.get("COMMAND").toString();

            // VEHICLE_LOCATION_EVENT is left out of both the info log and the Mongo log.
            if( !cmd.equals("VEHICLE_LOCATION_EVENT")) {
                logger.info("Tibco onMsg={}", msg);
                // addMongoLog receives the command, the reply subject, an empty string, the
                // message text and a map built by Utils.tibrvToMap.
                addMongoLog(cmd, msg.getReplySubject(), "", msg.toString(), Utils.tibrvToMap(msg));
            }

            // Duplicates are matched on the exact text of the whole message. If the same message
            // arrives twice, the second copy finds its text in dupMsgs, is logged as a warning
            // with the list size, and reaches none of the four handlers.
            if (dupMsgs.contains(msg.toString())) {
                logger.warn("Tibrv onMsg duplicate msg={} {}", msg, dupMsgs.size());
            } else {
                // All four handlers receive the same command. Their command names do not overlap,
                // so at most one of them acts and the call order does not change the result. A
                // command unknown to all four is still logged and tracked but goes nowhere.
                eCimMsg(cmd, msg);
                rtdMsg(cmd, msg);
                mcsMsg(cmd, msg);
                apsMsg(cmd, msg);
            }

            // The text is recorded even when the message was just flagged as a duplicate.
            // VEHICLE_LOCATION_EVENT messages are never recorded, so they are never treated as
            // duplicates and reach mcsMsg every time.
            if( !cmd.equals("VEHICLE_LOCATION_EVENT")) {
                dupMsgs.add(msg.toString());
            }
        }
        catch ( Exception e ) {
            // A failure in logging, the duplicate check or forwarding ends processing of this
            // message. The remaining handlers are skipped and the text is not added to dupMsgs.
            logger.error("onMsg Exception={} {}", e, msg);
        }
    }

    /**
     * Empty route: any branch that calls it sends nothing toward APS.
     */
    private void onRecdRtdToAPS(TibrvMsg msg) {
        //송신할 필요가 없으면 그냥 비워 둘 것.
    }

    private void onRecdMcsToAPS(TibrvMsg msg) {
        //송신할 필요가 없으면 그냥 비워 둘 것.
    }

    private void onRecdEcimToAPS(TibrvMsg msg) {
        //송신할 필요가 없으면 그냥 비워 둘 것.
    }

    /**
     * Each non-empty route differs only in the pair it passes: the subject field of the source
     * system as "from" and the name field of the target as "to".
     */
    private void onRecdApsToRTD(TibrvMsg msg) {
        sendFmq(subjectAPS, nameRTD, msg);
    }

    private void onRecdMcsToRTD(TibrvMsg msg) {
        sendFmq(subjectMCS, nameRTD, msg);
    }

    private void onRecdEcimToRTD(TibrvMsg msg) {
        sendFmq(subjectECIM, nameRTD, msg);
    }

    private void onRecdApsToMCS(TibrvMsg msg) {
        sendFmq(subjectAPS, nameMCS, msg);
    }

    private void onRecdRtdToMCS(TibrvMsg msg) {
        sendFmq(subjectRTD, nameMCS, msg);
    }

    private void onRecdEcimToMCS(TibrvMsg msg) {
        sendFmq(subjectECIM, nameMCS, msg);
    }

    /**
     * Empty route: any branch that calls it sends nothing toward ECIM.
     */
    private void onRecdRtdToECIM(TibrvMsg msg) {
        //송신할 필요가 없으면 그냥 비워 둘 것.
    }

    private void onRecdMcsToECIM(TibrvMsg msg) {
        //송신할 필요가 없으면 그냥 비워 둘 것.
    }

    /**
     * Converts the Rendezvous message with Utils.convertTibrvToFmq and passes the result to the
     * sendFmq overload that takes an MQMessage.
     */
    private void sendFmq(String from, String to, TibrvMsg msg) {
        sendFmq(from, to, Utils.convertTibrvToFmq(msg));
    }

    /**
     * Outbound direction: turns an FMQ message into a Rendezvous message and sends it to the
     * subject given in "to".
     */
    void sendTib(String from, String to, MQMessage mqmsg, boolean force) {
        // The conversion runs outside the try block, so any exception it throws goes to the caller
        // rather than into the error log below.
        TibrvMsg msg = Utils.convertFmqToTibrv(mqmsg);
        try {
            String cmd = msg.get("COMMAND").toString();

            // As on the receiving side, VEHICLE_LOCATION_EVENT is left out of the info log.
            if( !cmd.equals("VEHICLE_LOCATION_EVENT")) {
                logger.info("{} {} [{}->{}] {}", getClass().getSimpleName(), cmd, from, to,NEWLINE + msg);
            }

            // The reply subject is set to this router's own subject, which is the subject of the
            // listener built in afterPropertiesSet, so any reply addressed to it arrives back
            // through onMsg.
            msg.setReplySubject(getMySubject());
            msg.setSendSubject(to);

            // If force is false and sendTibrv is false, the message is still converted and logged
            // but is never put on the bus.
            if (force || isSendTibrv()) {
                tibco.send(msg);
            }
        } catch (Exception e) {
            // Only the exception's toString() is logged and no stack trace is kept. The caller
            // cannot tell whether the send worked.
            logger.error(e.toString());
        }
    }
}
