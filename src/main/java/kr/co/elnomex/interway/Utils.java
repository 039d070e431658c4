/*
 * Copies fields one by one between TIBCO Rendezvous messages and FMQ messages, passing through a
 * name-keyed map on the way in.
 */
package kr.co.elnomex.interway;

import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgField;

import java.util.LinkedHashMap;
import java.util.Map;

import kr.tordetor.fmq.MQMessage;

/**
 * Field-by-field conversion between Rendezvous and FMQ messages.
 */
public class Utils {

    private Utils() {
    }

    /** Every field by name, in the message's order. */
    public static Map<String, Object> tibrvToMap(TibrvMsg msg) {
        // LinkedHashMap keeps the message's field order; if two fields share a name, the later
        // data replaces the earlier but keeps its first place.
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < msg.getNumFields(); i++) {
            TibrvMsgField field = msg.getFieldByIndex(i);
            map.put(field.name, field.data);
        }
        return map;
    }

    public static MQMessage convertTibrvToFmq(TibrvMsg msg) {
        MQMessage mqmsg = new MQMessage();
        tibrvToMap(msg).forEach(mqmsg::addField);
        return mqmsg;
    }

    public static TibrvMsg convertFmqToTibrv(MQMessage mqmsg) {
        TibrvMsg msg = new TibrvMsg();
        mqmsg.getFields().forEach(msg::add);
        return msg;
    }
}
