package kr.co.elnomex.interway;

import static kr.tordetor.fmq.MQRecorder.client;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tibco.tibrv.TibrvDispatcher;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvQueue;
import com.tibco.tibrv.TibrvRvdTransport;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kr.tordetor.fmq.MQClient;
import kr.tordetor.fmq.MQMessage;
import kr.tordetor.fmq.MQRecorder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;

import stubs.StandIns;

/** InterWay built from AppConfig as Main builds it, with the stand-ins up and the four peers on FMQ. */
class InterWayTest {
    static StandIns standIns;
    static AnnotationConfigApplicationContext ctx;
    /**
     * One recorder per peer, handed to that peer's client in start(); tests read what the peer
     * received through next() or its recd queue.
     */
    static MQRecorder rtdR = new MQRecorder(), mcsR = new MQRecorder(), ecimR = new MQRecorder(), apsR = new MQRecorder();
    static MQClient rtd, mcs, ecim, aps;
    static TibrvRvdTransport tib;

    @BeforeAll
    static void start() throws Exception {
        standIns = new StandIns();
        ctx = interWay();
        rtd = client("RTD", StandIns.FMQ_PORT, rtdR);
        mcs = client("MCS", StandIns.FMQ_PORT, mcsR);
        ecim = client("ECIM", StandIns.FMQ_PORT, ecimR);
        aps = client("APS", StandIns.FMQ_PORT, apsR);
        tib = new TibrvRvdTransport("7500", ";", "tcp:127.0.0.1:7500");
    }

    static AnnotationConfigApplicationContext interWay() throws InterruptedException {
        AnnotationConfigApplicationContext c = new AnnotationConfigApplicationContext(AppConfig.class);
        // Polls up to 100 times at 100 ms, about ten seconds, for the context's MQClient to
        // connect, going on without failing if it never does; the fixed 300 ms after adds startup
        // time.
        for (int i = 0; i < 100 && !c.getBean(MQClient.class).isConnected(); i++)
            Thread.sleep(100);
        Thread.sleep(300);
        return c;
    }

    @AfterAll
    static void stop() throws Exception {
        for (MQClient c : new MQClient[] { rtd, mcs, ecim, aps })
            c.close();
        tib.destroy();
        ctx.close();
        standIns.close();
    }

    static void send(MQClient from, String cmd, String carrier) {
        MQMessage m = new MQMessage();
        m.setToName("INTERWAY");
        m.addField("COMMAND", cmd);
        m.addField("CARRIERID", carrier);
        from.send(m);
    }

    static void publish(String cmd, String carrier) throws Exception {
        TibrvMsg t = new TibrvMsg();
        t.setSendSubject("INTERWAY.TIBRV");
        t.setReplySubject("RTD.TIBRV");
        t.add("COMMAND", cmd);
        t.add("CARRIERID", carrier);
        tib.send(t);
    }

    static MQMessage next(MQRecorder r, String cmd, String carrier) throws InterruptedException {
        // Checks the recorder's next message, so a peer must receive messages in the order the
        // test causes them.
        MQMessage m = r.next();
        assertEquals(cmd, m.getFieldV("COMMAND"));
        assertEquals(carrier, m.getFieldV("CARRIERID"));
        return m;
    }

    static void assertNothingMore() throws InterruptedException {
        // Waits 700 ms so late relays land before every recorder is checked empty; a failure shows
        // the first stray message's content.
        Thread.sleep(700);
        for (MQRecorder r : new MQRecorder[] { rtdR, mcsR, ecimR, apsR })
            assertTrue(r.recd.isEmpty(), () -> "unexpected " + r.recd.peek().getContentString());
    }

    @Test
    void routerFmqRelaysByCommand() throws Exception {
        send(rtd, "CARRIER_MOVE_REQUEST", "C1");
        MQMessage m = next(mcsR, "CARRIER_MOVE_REQUEST", "C1");
        // The relay is re-addressed: it comes from INTERWAY, not RTD, and goes to MCS.
        assertEquals("INTERWAY", m.getFromName());
        assertEquals("MCS", m.getToName());

        // PORT_RESERVE_REQUEST fans out to both MCS and ECIM.
        send(rtd, "PORT_RESERVE_REQUEST", "C2");
        next(mcsR, "PORT_RESERVE_REQUEST", "C2");
        next(ecimR, "PORT_RESERVE_REQUEST", "C2");

        // LOAD_COMPLETE from ECIM reaches RTD, MCS and APS.
        send(ecim, "LOAD_COMPLETE", "C3");
        for (MQRecorder r : new MQRecorder[] { rtdR, mcsR, apsR })
            next(r, "LOAD_COMPLETE", "C3");

        // An unknown command is relayed nowhere, and of two identical C5 requests only one reaches
        // MCS.
        send(rtd, "NO_SUCH_COMMAND", "C4");
        send(rtd, "CARRIER_MOVE_REQUEST", "C5");
        send(rtd, "CARRIER_MOVE_REQUEST", "C5");
        next(mcsR, "CARRIER_MOVE_REQUEST", "C5");

        // A message with no COMMAND is dropped, and the C7 request after it must still be relayed,
        // so the router keeps working past it.
        MQMessage noCommand = new MQMessage();
        noCommand.setToName("INTERWAY");
        noCommand.addField("CARRIERID", "C6");
        rtd.send(noCommand);
        send(rtd, "CARRIER_MOVE_REQUEST", "C7");
        next(mcsR, "CARRIER_MOVE_REQUEST", "C7");
        assertNothingMore();
    }

    @Test
    void routerTibrvRelaysRendezvousMessagesToFmq() throws Exception {
        publish("CARRIER_MOVE_REQUEST", "T1");
        // The relayed FMQ message carries MsgFromTibrv set to true.
        assertEquals(true, next(mcsR, "CARRIER_MOVE_REQUEST", "T1").getField("MsgFromTibrv"));

        // CARRIER_DEST_REQUEST goes to RTD; the identical second publish must relay nothing.
        publish("CARRIER_DEST_REQUEST", "T2");
        next(rtdR, "CARRIER_DEST_REQUEST", "T2");
        publish("CARRIER_DEST_REQUEST", "T2");
        assertNothingMore();
    }

    @Test
    void sendTibPublishesWhenForcedOrEnabled() throws Exception {
        // A listener on RTD.OUT puts each published message in got; the dispatcher runs the
        // queue's callbacks on its own thread.
        BlockingQueue<TibrvMsg> got = new LinkedBlockingQueue<>();
        TibrvQueue queue = new TibrvQueue();
        new TibrvListener(queue, (l, msg) -> got.add(msg), tib, "RTD.OUT", null);
        new TibrvDispatcher(queue);
        RouterTibrv router = ctx.getBean(RouterTibrv.class);
        MQMessage mq = new MQMessage();
        mq.addField("COMMAND", "CARRIER_MOVE_REPLY");
        mq.addField("CARRIERID", "S1");

        // With sending off and no force, nothing arrives within 700 ms.
        router.setSendTibrv(false);
        router.sendTib("MCS", "RTD.OUT", mq, false);
        assertNull(got.poll(700, TimeUnit.MILLISECONDS));

        // Force publishes anyway, carrying the FMQ fields and INTERWAY.TIBRV as reply subject.
        router.sendTib("MCS", "RTD.OUT", mq, true);
        TibrvMsg t = got.poll(5, TimeUnit.SECONDS);
        assertNotNull(t);
        assertEquals("S1", t.get("CARRIERID"));
        assertEquals("INTERWAY.TIBRV", t.getReplySubject());

        router.setSendTibrv(true);
        router.sendTib("MCS", "RTD.OUT", mq, false);
        assertNotNull(got.poll(5, TimeUnit.SECONDS));
    }

    @Test
    void historyIsRecordedOnlyWhenOnAndNotForVehicleLocation() throws Exception {
        MongoTemplate mongo = ctx.getBean(MongoTemplate.class);
        MQMessage m = new MQMessage();
        m.setToName("INTERWAY");
        // Of the three machine keys only MACHINEID is sent, so the stored MachineID must be M1.
        for (Map.Entry<String, String> e : Map.of("COMMAND", "CARRIER_MOVE_REQUEST", "CARRIERID", "H1", "LOTID", "L1",
                "SUBID", "S1", "MACHINEID", "M1").entrySet())
            m.addField(e.getKey(), e.getValue());
        rtd.send(m);
        next(mcsR, "CARRIER_MOVE_REQUEST", "H1");
        HisLogMessage h = history(mongo, "H1");
        assertNotNull(h);
        assertEquals("CARRIER_MOVE_REQUEST", h.getCommand());
        assertEquals("RTD", h.getFromApp());
        assertEquals("L1", h.getLotID());
        assertEquals("S1", h.getSubID());
        assertEquals("M1", h.getMachineID());
        assertTrue(h.getMessage().contains("CARRIERID=H1"));

        // VEHICLE_LOCATION_EVENT is still relayed to ECIM but leaves no history.
        send(mcs, "VEHICLE_LOCATION_EVENT", "H2");
        next(ecimR, "VEHICLE_LOCATION_EVENT", "H2");
        assertNull(history(mongo, "H2"));

        RouterFmq router = ctx.getBean(RouterFmq.class);
        // The finally turns history back on, since the context is shared with the other tests.
        router.setAddHistory(false);
        try {
            send(rtd, "CARRIER_MOVE_REQUEST", "H3");
            next(mcsR, "CARRIER_MOVE_REQUEST", "H3");
            assertNull(history(mongo, "H3"));
        } finally {
            router.setAddHistory(true);
        }
    }

    /**
     * First history document whose CarrierID equals carrier, or null when none.
     */
    static HisLogMessage history(MongoTemplate mongo, String carrier) {
        return mongo.findOne(Query.query(Criteria.where("CarrierID").is(carrier)), HisLogMessage.class);
    }

    @Test
    void aStandbyInterWayRelaysNothing() throws Exception {
        // A second context from the same AppConfig comes up while the first runs and reports
        // itself not activated; each message then reaches MCS exactly once, and assertNothingMore
        // shows the standby relayed no copy.
        AnnotationConfigApplicationContext standby = interWay();
        try {
            assertFalse(standby.getBean(MQClient.class).isActivated());
            send(rtd, "CARRIER_MOVE_REQUEST", "SB1");
            next(mcsR, "CARRIER_MOVE_REQUEST", "SB1");
            publish("CARRIER_MOVE_REQUEST", "SB2");
            next(mcsR, "CARRIER_MOVE_REQUEST", "SB2");
            assertNothingMore();
        } finally {
            standby.close();
        }
    }
}
