/*
 * Routes messages among four named peers over an inherited queue connection `mq`. Each peer is
 * identified by a configured name. `afterPropertiesSet` configures `mq` with the IP address and
 * this router's subject, registers this object as the listener, and then starts it. `onMQRecd`
 * builds a canonical text from each message's fields and uses it to skip repeats found in a shared
 * list of recent messages. It passes every other message through four handlers keyed on the
 * COMMAND field. Each handler forwards matching commands to one or more peers through `send*To*`
 * helpers, which call `sendFmq` with a source name and a destination name.
 */
package kr.co.elnomex.interway;

import java.util.List;
import java.util.Map;

import kr.tordetor.fmq.MQConfig;
import kr.tordetor.fmq.MQListener;
import kr.tordetor.fmq.MQMessage;
import kr.tordetor.utils.LamUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouterFmq extends BaseRouter implements MQListener {
	private static final Logger logger = LoggerFactory.getLogger(RouterFmq.class);
	/**
	 * Read only once, in `afterPropertiesSet`, where it is copied into the queue configuration;
	 * changing it afterwards has no effect on `mq`.
	 */
	private String ipAddress;
	/**
	 * The peer names are read at send time by the `send*To*` helpers, so each must be set before
	 * the first message that routes to or from that peer.
	 */
	private String nameAPS;
	protected String nameRTD;
	protected String nameMCS;
	protected String nameECIM;
    
    /**
     * Plain setters that the container calls before `afterPropertiesSet`; `setIpAddress` in
     * particular must run first, or a null address reaches the queue configuration.
     */
    public void setNameAPS( String nameAPS ) { this.nameAPS = nameAPS; }
    public void setNameRTD( String nameRTD ) { this.nameRTD = nameRTD; }
    public void setNameMCS( String nameMCS ) { this.nameMCS = nameMCS; }
    public void setNameECIM( String nameECIM ) { this.nameECIM = nameECIM; }
    public void setIpAddress( String ipAddress ){ this.ipAddress = ipAddress; }
    
    @Override
	public void afterPropertiesSet() throws Exception {
		// The base class runs first, so whatever it prepares is in place before `mq` is configured
		// and started here.
		super.afterPropertiesSet();
		mq.getConfig().setIpAddress( ipAddress );
		mq.getConfig().setMyName( getMySubject() );
		// The listener is registered before `init` so that messages delivered once the queue
		// starts reach `onMQRecd`.
		mq.setMQListener( this );
		mq.init();
	}
	
    @Override
	public void onMQActiveChgd(boolean active) {
		logger.info("active changed "+active);
	}

    @Override
	public void onMQCommChgd(String to, String from, boolean active) {}

    @Override
	public void onMQContd(MQConfig config) {}

    @Override
	public void onMQDiscontd(MQConfig config) {}

    @Override
	public void onMQSendFail(MQMessage msg) {}

    @Override
	public void onMQSent(MQMessage msg) {}

    @Override
	public void onMQTimeout(MQMessage msg) {}

    // recently routed message contents, used to drop duplicates
    private List<String> dupMsgs = LamUtils.newFixedList( 10 );  

    /**
     * Entry point for every inbound message: it gates on activation, builds the content key, logs
     * it and records it to Mongo, filters duplicates, dispatches, and then remembers the key.
     */
    @Override
	public void onMQRecd(MQMessage mqmsg) {
		// While inactive, a message is dropped before any logging, Mongo record or duplicate
		// bookkeeping.
		if( !mq.isActivated() ) return;
		
		// The command is read outside the try block, so a failure while extracting it is not
		// caught by the handler below.
		String cmd = mqmsg.getField("COMMAND").toString();
		// Sorting by key makes the text independent of field order. For example, fields `EQP=E1`
		// and `COMMAND=LOAD_REQUEST` give `COMMAND=LOAD_REQUEST,EQP=E1` whichever order they
		// arrive in.
		String[] kvs = mqmsg.getFields().entrySet().stream()
				.sorted(Map.Entry.comparingByKey())
				.map( x -> x.getKey()+"="+x.getValue() )
				.toArray( String[]::new );
		String content = String.join(",", kvs);
		
		// `VEHICLE_LOCATION_EVENT` gets neither the info log nor a Mongo record; `mcsMsg` logs it
		// only at debug level.
		if (!cmd.equals("VEHICLE_LOCATION_EVENT")) {
			logger.info( "onMQRecd msg={}", content );	
			addMongoLog( cmd, mqmsg.getFromName(), "", content, mqmsg.getFields() );
		}
		try {
	        // Two messages count as duplicates only when every field name and value matches.
	        // `dupMsgs` comes from `LamUtils.newFixedList(10)`, and that helper decides how many
	        // past keys are kept.
	        if( dupMsgs.contains(content) ) {
	            logger.warn( "Tibrv onMsg duplicate msg={} {}", content, dupMsgs.size() );
	        } else {
	               // All four handlers see every message. Their command sets do not overlap, so at
	               // most one of them forwards a given command, and an unknown command is
	               // forwarded nowhere. The source peer is inferred from the command name, not
	               // from `getFromName()`.
	               eCimMsg( cmd, mqmsg );
	               rtdMsg( cmd, mqmsg );
	               mcsMsg( cmd, mqmsg );
	               apsMsg( cmd, mqmsg );
	        }
	        // The key is stored after dispatch, and also when the message was a duplicate. If a
	        // handler throws, this step is skipped, so the same content is not treated as a
	        // duplicate later. `VEHICLE_LOCATION_EVENT` is never stored, so it is never filtered.
	        if (!cmd.equals("VEHICLE_LOCATION_EVENT")) {
	        	dupMsgs.add( content );
	        }
		} catch (Exception e) {
			// The failure is logged together with the content key, and the message is not retried.
			logger.error("onMQRecd Exception msg={} {}", e, content);
		}
	}

	/**
	 * Each helper fixes one source/destination pair and passes the source name first and the
	 * destination name second to `sendFmq`; the message object is handed over unchanged.
	 */
	protected void sendRtdToAPS(MQMessage mqmsg) {
		sendFmq(nameRTD, nameAPS, mqmsg);
	}
	protected void sendMcsToAPS(MQMessage mqmsg) {
		sendFmq(nameMCS, nameAPS, mqmsg);
	}
	protected void sendEcimToAPS(MQMessage mqmsg) {
		sendFmq(nameECIM, nameAPS, mqmsg);
	}
	/**
	 * The `NewRTD` helpers send to `nameRTD`, the same name that `sendRtdTo*` uses as the source.
	 */
	protected void sendApsToNewRTD(MQMessage mqmsg) {
		sendFmq(nameAPS, nameRTD, mqmsg);
	}
	protected void sendMcsToNewRTD(MQMessage mqmsg) {
		sendFmq(nameMCS, nameRTD, mqmsg);
	}
	protected void sendEcimToNewRTD(MQMessage mqmsg) {
		sendFmq(nameECIM, nameRTD, mqmsg);
	}
	protected void sendApsToMCS(MQMessage mqmsg) {
		sendFmq(nameAPS, nameMCS, mqmsg);
	}
	protected void sendRtdToMCS(MQMessage mqmsg) {
		sendFmq(nameRTD, nameMCS, mqmsg);
	}
	protected void sendEcimToMCS(MQMessage mqmsg) {
		sendFmq(nameECIM, nameMCS, mqmsg);
	}
	protected void sendRtdToECIM(MQMessage mqmsg) {
		sendFmq(nameRTD, nameECIM, mqmsg);
	}
	protected void sendMcsToECIM(MQMessage mqmsg) {
		sendFmq(nameMCS, nameECIM, mqmsg);
	}
	

   
    /**
     * Every command matched here goes to RTD. MCS also receives load, unload, machine-state,
     * exception, port-access-mode and already-unload messages. APS receives only `LOAD_COMPLETE`,
     * `LOT_TRACK_IN` and `LOT_TRACK_OUT`.
     */
    void eCimMsg( String cmd, MQMessage mqmsg ) {
    	if( cmd.equals("LOAD_REQUEST") ) {		
            logger.info( "eCIM->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendEcimToNewRTD(mqmsg);
            sendEcimToMCS(mqmsg);
    	} else if( cmd.equals("LOAD_COMPLETE") ) {		
            logger.info( "eCIM->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendEcimToNewRTD(mqmsg);
            sendEcimToMCS(mqmsg);
            // `LOAD_COMPLETE` is the only eCIM command sent to all three other peers. Sends run in
            // order, so if one throws, the later ones are skipped.
            sendEcimToAPS(mqmsg);
    	} else if( cmd.equals("UNLOAD_REQUEST") ) {		
            logger.info( "eCIM->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendEcimToNewRTD(mqmsg);
            sendEcimToMCS(mqmsg);
    	} else if( cmd.equals("UNLOAD_COMPLETE") ) {		
            logger.info( "eCIM->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendEcimToNewRTD(mqmsg);
            sendEcimToMCS(mqmsg);
    	} else if( cmd.equals("MACHINE_STATE_EVENT") ) {		
            logger.info( "eCIM->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendEcimToNewRTD(mqmsg);
            sendEcimToMCS(mqmsg);
    	} else if( cmd.equals("SETUP_TRANSACTION_END") ) {		
            logger.info( "eCIM->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendEcimToNewRTD(mqmsg);
    	} else if( cmd.equals("EXCEPTION") ) {		
            logger.info( "eCIM->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendEcimToNewRTD(mqmsg);
            sendEcimToMCS(mqmsg);
    	} else if( cmd.equals("LOT_TRACK_IN") ) {		
            logger.info( "eCIM->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendEcimToNewRTD(mqmsg);
            sendEcimToAPS(mqmsg);
    	} else if( cmd.equals("LOT_TRACK_OUT") ) {	
            logger.info( "eCIM->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendEcimToNewRTD(mqmsg);
            sendEcimToAPS(mqmsg);
    	} else if( cmd.equals("NEXT_LOT_REQUEST") ) {		
            logger.info( "eCIM->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendEcimToNewRTD(mqmsg);
    	} else if( cmd.equals("MACHINE_SETUP_END") ) {		
            logger.info( "eCIM->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendEcimToNewRTD(mqmsg);
    	} else if( cmd.equals("PORTACCESSMODE") ) {		
            logger.info( "eCIM->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendEcimToNewRTD(mqmsg);
            sendEcimToMCS(mqmsg);
    	} else if( cmd.equals("ALREADY_UNLOAD_REQUEST") ) {		
            logger.info( "eCIM->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendEcimToNewRTD(mqmsg);
            sendEcimToMCS(mqmsg);
    	}
	}
    
    /**
     * Most RTD commands go only to MCS. `PORT_RESERVE_REQUEST` goes to both MCS and eCIM, the two
     * setup-start commands go only to eCIM, and the two `DUMMY` results go to APS and MCS.
     */
    void rtdMsg( String cmd, MQMessage mqmsg ) {
    	if( cmd.equals("CARRIER_MOVE_REQUEST") ) {
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToMCS(mqmsg);
    	} else if( cmd.equals("CARRIER_MOVE_CANCEL_REQUEST") ) {		
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToMCS(mqmsg);
    	} else if( cmd.equals("CARRIER_DEST_CHANGE_REQUEST") ) {		
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToMCS(mqmsg);
    	} else if( cmd.equals("DEVICE_INVENTORY_INFO_REQUEST") ) {		
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToMCS(mqmsg);
    	} else if( cmd.equals("CARRIER_INFO_REPLY") ) {		
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToMCS(mqmsg);
    	} else if( cmd.equals("CARRIER_INSTALL_REPLY") ) {		
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToMCS(mqmsg);
    	} else if( cmd.equals("CARRIER_REMOVE_REPLY") ) {		
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToMCS(mqmsg);
    	} else if( cmd.equals("CARRIER_LOCATION_REQUEST") ) {		
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToMCS(mqmsg);
    	} else if( cmd.equals("CARRIER_DEST_REPLY") ) {		
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToMCS(mqmsg);
    	} else if( cmd.equals("PORT_RESERVE_REQUEST") ) {		
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToMCS(mqmsg);
            // MCS is sent to before eCIM; if the MCS send throws, eCIM is not reached, because the
            // exception ends up in the catch of `onMQRecd`.
            sendRtdToECIM(mqmsg);
    	} else if( cmd.equals("SETUP_TRANSACTION_START") ) {		
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            // `SETUP_TRANSACTION_START` goes to eCIM, and its counterpart `SETUP_TRANSACTION_END`
            // comes back through `eCimMsg` to RTD.
            sendRtdToECIM(mqmsg);
    	} else if( cmd.equals("BATCH_MOVE_REQUEST") ) {		
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToMCS(mqmsg);
    	} else if( cmd.equals("BATCH_MOVE_CANCEL_REQUEST") ) {		
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToMCS(mqmsg);
    	} else if( cmd.equals("BATCH_DEST_CHANGE_REQUEST") ) {		
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToMCS(mqmsg);
    	} else if( cmd.equals("BATCH_DEST_REPLY") ) {	
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToMCS(mqmsg);
    	} else if( cmd.equals("PROCESS_START_REQUEST") ) {	
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToMCS(mqmsg);
    	} else if( cmd.equals("MACHINE_SETUP_START") ) {		
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToECIM(mqmsg);
    	} else if( cmd.equals("TRANSPORTTYPE_REQUEST") ) {		
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToMCS(mqmsg);
    	} else if( cmd.equals("DUMMY_RESULT_REPLY") ) {			
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            // This answers `DUMMY_RESULT_REQUEST`, which `apsMsg` forwards from APS to RTD and
            // MCS. Here the reply returns to APS and is copied to MCS.
            sendRtdToAPS(mqmsg);
            sendRtdToMCS(mqmsg);
    	} else if( cmd.equals("DUMMY_DISP_RESULT") ) {		
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToAPS(mqmsg);
            sendRtdToMCS(mqmsg);
    	} else if( cmd.equals("ALREADY_CARRIER_MOVE_REQUEST") ) {		
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToMCS(mqmsg);
    	} else if( cmd.equals("TRAY_INFO_REQUEST") ) {		
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToMCS(mqmsg);
    	} else if( cmd.equals("EQP_INFO_REPLY") ) {		
            logger.info( "RTD->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendRtdToMCS(mqmsg);
    	}
	}
    
    /**
     * Every MCS command goes to RTD except `VEHICLE_LOCATION_EVENT`, which goes only to eCIM. APS
     * also receives move-complete, move-cancel, vehicle alarm set and clear, and
     * already-carrier-move replies.
     */
    void mcsMsg( String cmd, MQMessage mqmsg ) {
    	if( cmd.equals("CARRIER_DEST_REQUEST") ) {
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("CARRIER_MOVE_START_EVENT") ) {		
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("CARRIER_MOVE_COMPLETE_EVENT") ) {		
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
            sendMcsToAPS(mqmsg);
    	} else if( cmd.equals("CARRIER_INFO_REQUEST") ) {		
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("CARRIER_INSTALL_REQUEST") ) {		
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("CARRIER_REMOVE_REQUEST") ) {		
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("CARRIER_MOVE_CANCEL_EVENT") ) {		
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
            sendMcsToAPS(mqmsg);
    	} else if( cmd.equals("DEVICE_STATUS_EVENT") ) {		
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("CARRIER_MOVE_REPLY") ) {		
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("CARRIER_DEST_CHANGE_REPLY") ) {	
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("CARRIER_MOVE_CANCEL_REPLY") ) {	
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("DEVICE_INVENTORY_INFO_REPLY") ) {		
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("DEVICE_INVENTORY_INFO_EVENT") ) {		
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("CARRIER_LOCATION_REPLY") ) {		
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("ZONE_CAPACITY_EVENT") ) {		
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("VEHICLE_LOCATION_EVENT") ) {		
            // Debug level keeps this event out of the info log, matching its exclusion from
            // logging and the Mongo record in `onMQRecd`.
            logger.debug( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToECIM(mqmsg);
    	} else if( cmd.equals("DEVICE_CARRIER_INFO_EVENT") ) {		
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("BATCH_MOVE_REPLY") ) {		
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("BATCH_DEST_REQUEST") ) {		
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("BATCH_MOVE_CANCEL_REPLY") ) {		
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("BATCH_DEST_CHANGE_REPLY") ) {		
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("PROCESS_START_REPLY") ) {	
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("TRANSPORTTYPE_INFO") ) {		
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("VEHICLE_ALARM_SET_EVENT") ) {		
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
            sendMcsToAPS(mqmsg);
    	} else if( cmd.equals("VEHICLE_ALARM_CLEAR_EVENT") ) {	
            logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
            sendMcsToNewRTD(mqmsg);
            sendMcsToAPS(mqmsg);
    	} else if( cmd.equals("CARRIER_LOCATION_INFO") ) {
           	// The last several branches use different indentation but follow the same pattern as
           	// above: one log line, then one or two sends.
           	logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
           	sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("VEHICLE_LOCATION_INFO") ) {
           	logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
           	sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("TRANSFER_NACK_INFO") ) {		
           	logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
           	sendMcsToNewRTD(mqmsg);
    	} else if( cmd.equals("ALREADY_CARRIER_MOVE_REPLY") ) {	
           	logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
           	sendMcsToNewRTD(mqmsg);
           	sendMcsToAPS(mqmsg);
    	} else if( cmd.equals("DISP_FLAG_DOWN_REQUEST") ) {	
           	logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
           	sendMcsToNewRTD(mqmsg);
       	} else if( cmd.equals("RETICLE_STORED_INFO") ) {	
			logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
			sendMcsToNewRTD(mqmsg);
		} else if( cmd.equals("RETICLE_MAPPING_INFO") ) {	
			logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
			sendMcsToNewRTD(mqmsg);
		} else if( cmd.equals("EMPTY_CARRIER_INFO") ) {	
			logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
			sendMcsToNewRTD(mqmsg);
		} else if( cmd.equals("TRAY_INFO_EVENT") ) {	
			// These two branches log `mqmsg.toString()` instead of `getContentString()`, so their
			// log text follows that method's format.
			logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.toString() );
			sendMcsToNewRTD(mqmsg);
		} else if( cmd.equals("EQP_INFO_REQ") ) {	
			logger.info( "MCS->IW TITLE={} MSG={}", cmd, mqmsg.toString() );
			sendMcsToNewRTD(mqmsg);
      	}
	}
    
	/**
	 * APS issues one routed command, `DUMMY_RESULT_REQUEST`; any other command from APS is
	 * forwarded nowhere.
	 */
	void apsMsg( String cmd, MQMessage mqmsg ) {
    	if( cmd.equals("DUMMY_RESULT_REQUEST") ) {	
    		logger.info( "APS->IW TITLE={} MSG={}", cmd, mqmsg.getContentString() );
    		// RTD is sent to before MCS, and the answer returns as `DUMMY_RESULT_REPLY` through
    		// `rtdMsg`.
    		sendApsToNewRTD(mqmsg);
            sendApsToMCS(mqmsg);
    	} 
	}
}
