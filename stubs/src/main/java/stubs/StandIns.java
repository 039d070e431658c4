/*
 * Starts, in one process, the stand-ins InterWay needs: the FMQ server stand-in on 7542, the
 * Rendezvous daemon stand-in on 7500 and, for MongoDB, mongo-java-server's in-memory server on
 * 27017, all on 127.0.0.1 as spring.xml expects.
 */
package stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import stubs.fmq.FmqServer;
import stubs.tibrv.RvDaemon;

public class StandIns {
    public static final int FMQ_PORT = 7542;
    public static final int RVD_PORT = 7500;
    public static final int MONGO_PORT = 27017;

    private final FmqServer fmq;
    private final RvDaemon rvd;
    private final MongoServer mongo;

    public StandIns() throws Exception {
        fmq = new FmqServer(FMQ_PORT);
        rvd = new RvDaemon(RVD_PORT);
        mongo = new MongoServer(new MemoryBackend());
        mongo.bind("127.0.0.1", MONGO_PORT);
    }

    public void close() throws Exception {
        mongo.shutdownNow();
        rvd.close();
        fmq.close();
    }

    public static void main(String[] args) throws Exception {
        new StandIns();
        System.out.printf("FMQ server on %d, Rendezvous daemon on %d, MongoDB on %d (127.0.0.1)%n", FMQ_PORT, RVD_PORT, MONGO_PORT);
        Thread.currentThread().join();
    }
}
