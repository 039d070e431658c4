/*
 * Stand-in for the TIBCO Rendezvous Java API, which no registry serves: only what InterWay calls.
 * Transports reach each other through the daemon stand-in stubs.tibrv.RvDaemon.
 */
package com.tibco.tibrv;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** Named fields in the order they were added, with send and reply subjects. */
public class TibrvMsg {
    final Map<String, Object> fields = new LinkedHashMap<>();
    String sendSubject;
    String replySubject;

    public void add(String name, Object data) {
        fields.put(name, data);
    }

    /** The field's data, or null when there is no such field. */
    public Object get(String name) {
        return fields.get(name);
    }

    public int getNumFields() {
        return fields.size();
    }

    public TibrvMsgField getFieldByIndex(int index) {
        List<Map.Entry<String, Object>> list = new ArrayList<>(fields.entrySet());
        return new TibrvMsgField(list.get(index).getKey(), list.get(index).getValue());
    }

    public String getSendSubject() {
        return sendSubject;
    }

    public void setSendSubject(String subject) {
        this.sendSubject = subject;
    }

    public String getReplySubject() {
        return replySubject;
    }

    public void setReplySubject(String subject) {
        this.replySubject = subject;
    }

    @Override
    public String toString() {
        return fields.entrySet().stream().map(x -> x.getKey() + "=" + x.getValue())
                .collect(Collectors.joining(" ", "{", "}"));
    }
}
