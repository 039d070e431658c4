/*
 * Polls and writes a PLC through a subclass that supplies wasConnected, readGroup, writeBit and
 * writeWord and calls onContd on each connection. Groups and a PlcListener are set before connect,
 * which arranges the groups, indexes their blocks by name and starts a send thread and an event
 * thread. Reads, writes and poll commands all pass through sendQ and run one at a time on the send
 * thread. The CHECK_CHGD step moves changed blocks to eventQ, whose thread hands copies to the
 * listener, and schedules the next readGroups round after pollingTime milliseconds.
 */
package kr.tordetor.plc;

import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import kr.tordetor.concurrent.BoundQueue;
import kr.tordetor.utils.Assert;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PlcConnector {
    /**
     * ONs[i] equals 1 << (i % 8) for each i from 0 to 15.
     */
    protected static int[] ONs = { 1, 2, 4, 8, 16, 32, 64, 128, 1, 2, 4, 8, 16, 32, 64, 128 };

    protected Logger logger = LoggerFactory.getLogger(PlcConnector.class);
    private PlcListener plcListener;
    private String id = "PLC001";
    private String ipAddress = "127.0.0.1";
    private int port;
    /**
     * Milliseconds between a CHECK_CHGD step and the next readGroups round.
     */
    private int pollingTime = 300;

    /**
     * Carries group reads, block writes and the CHECK_CHGD command in the order they are enqueued;
     * only the send thread takes from it.
     */
    private BoundQueue<Object> sendQ = new BoundQueue<>();
    private BoundQueue<PlcBlock> eventQ = new BoundQueue<>();

    /**
     * Keyed by group name; addGroup refuses a name already present.
     */
    private ConcurrentMap<String, PlcGroup> groups = new ConcurrentHashMap<String, PlcGroup>();


    /**
     * Rebuilt in connect from the groups' added blocks and keyed by block name; readBit, readWord
     * and the write methods look names up here.
     */
    private ConcurrentMap<String, BitBlock> bits = new ConcurrentHashMap<String, BitBlock>();
    private ConcurrentMap<String, WordBlock> words = new ConcurrentHashMap<String, WordBlock>();

    /**
     * Daemon timer shared by every connector; its tasks only enqueue, so no PLC read runs on the
     * timer thread.
     */
    private static Timer jdkTimer = new Timer("PlcTimer", true);

    private Thread threadEventQ;
    private Thread threadSendQ;

    private boolean connecting;
    /**
     * Set when the poll chain starts. The chain outlives lost links and disconnect, its reads
     * waiting in sendQ, so it is started once.
     */
    private boolean polling;

    public ConcurrentMap<String, PlcGroup> getGroups() {
        return groups;
    }

    public int getSendQueueSize() {
        return sendQ.size();
    }

    public int getEventQueueSize() {
        return eventQ.size();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getPort() {
        return port;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(final String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public int getPollingTime() {
        return pollingTime;
    }

    public void setPollingTime(final int time) {
        this.pollingTime = time;
    }

    public PlcListener getPlcListener() {
        return plcListener;
    }

    public void setPlcListener(PlcListener plcListener) {
        this.plcListener = plcListener;
    }

    public void addGroup(final PlcGroup group) {
        Assert.isTrue(!groups.containsKey(group.getName()), String.format("Duplicate group name %s", group.getName()));
        this.groups.put(group.getName(), group);
    }

    public boolean isConnecting() {
        return connecting;
    }

    /**
     * plc 접속시작
     * @return true 로 고정
     */
    public boolean connect() {
        Assert.notNull(getPlcListener(), "PlcListener is null");
        Assert.isTrue(!isConnecting(), String.format("[%s] already connecting", getId()));

        this.logger = LoggerFactory.getLogger(getId());

        // The threads of an earlier connect, stopped by disconnect, end before new ones start, so
        // an old one does not see connecting set again and run beside them.
        try {
            // The caller's own thread is not joined, since joining itself would wait forever. An
            // interrupt while waiting is flagged again, and connect goes on.
            for (Thread t : new Thread[] { threadSendQ, threadEventQ })
                if (t != null && t != Thread.currentThread())
                    t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        groups.values().forEach(x -> x.arrange());
        groups.values().forEach(x -> x.getTokens().forEach(y -> logger.info(y.toString())));

        // Bit groups must hold only BitBlocks and word groups only WordBlocks, or the cast throws.
        // Two blocks sharing a name make toConcurrentMap throw IllegalStateException.
        this.bits = groups.values().stream().filter(x -> x.isBitType()).flatMap(x -> x.getAddedBlocks().values().stream()).map(BitBlock.class::cast).collect(Collectors.toConcurrentMap(PlcBlock::getName, x->x));
        this.words = groups.values().stream().filter(x -> !x.isBitType()).flatMap(x -> x.getAddedBlocks().values().stream()).map(WordBlock.class::cast).collect(Collectors.toConcurrentMap(PlcBlock::getName, x->x));

        bits.values().forEach(x -> x.setPlcId(getId()));
        words.values().forEach(x -> x.setPlcId(getId()));

        // Set only once the groups are arranged, so a connect that failed above can be retried.
        this.connecting = true;

        // 변경된 블록을 복사하여 리스너에 전달
        threadEventQ = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName(String.format("%s@EventQ@%d", getId(), Thread.currentThread().getId()));
                for (;;) {
                    if (!connecting)
                        break;
                    try {
                        // Blocks until an event arrives; the interrupt from disconnect ends the
                        // loop through the catch below.
                        final Object deq = eventQ.dequeueThrow();
                        if (deq instanceof BitBlock) {
                            // Listeners get copies, so they cannot alter the stored live block.
                            getPlcListener().onBitChanged(((BitBlock) deq).copy());
                        }
                        else if (deq instanceof WordBlock) {
                            getPlcListener().onWordChanged(((WordBlock) deq).copy());
                        }
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        logger.error(e.toString());
                    } catch (Error e) {
                        logger.error(e.toString());
                    }
                }
            }
        });
        threadEventQ.start();



        threadSendQ = new Thread(new Runnable() {
            @Override
            public void run() {
                Thread.currentThread().setName(String.format("%s@SendQ@%d", getId(), Thread.currentThread().getId()));
                for (;;) {
                    if (!connecting) {
                        break;
                    }
                    try {
                        // While the link is down, the loop checks once a second and leaves sendQ
                        // untouched, so queued reads and writes wait for the next connection.
                        if (!wasConnected()) {
                            Thread.sleep(1000);//연결이 되었는가?
                            continue;
                        }

                        final Object obj = sendQ.dequeueThrow();
                        if (obj instanceof PlcGroup) {
                            readGroup((PlcGroup) obj);
                        }
                        else if (obj instanceof BitBlock) {
                            BitBlock bitBlock = (BitBlock) obj;
                            // onBlockWrote is called only when the write reports an answer; on
                            // false the write is not queued again.
                            if (writeBit(bitBlock))
                                getPlcListener().onBlockWrote(bitBlock);
                        }
                        else if (obj instanceof WordBlock) {
                            WordBlock wordBlock = (WordBlock) obj;
                            if (writeWord(wordBlock))
                                getPlcListener().onBlockWrote(wordBlock);
                        }
                        else if (obj instanceof QueueCmd) {
                            if (obj == QueueCmd.CHECK_CHGD) {
                                // Sorting on isBitType puts word groups (false) before bit groups
                                // (true), so word events are queued first even though readGroups
                                // reads bit groups first.
                                groups.values().stream().sorted(Comparator.comparing(PlcGroup::isBitType)).collect(Collectors.toList()).forEach(grp -> {
                                    // A group's first check sends all its ordered blocks whatever
                                    // their flags, giving the listener a starting state. Later
                                    // checks send only changed blocks, clearing each flag as the
                                    // block is queued.
                                    if (grp.isFirstChanged()) {
                                        grp.setFirstChanged(false);
                                        grp.getOrders().forEach(x -> {
                                            x.setChanged(false);
                                            eventQ.enqueue(x);
                                        });
                                    }
                                    else {
                                        grp.getOrders().stream().filter(x -> x.isChanged()).forEach(x -> {
                                            x.setChanged(false);
                                            eventQ.enqueue(x);
                                        });
                                    }
                                });
                                // The next round is scheduled only here, which keeps one round in
                                // flight: while disconnected, this command waits in sendQ and no
                                // new round is queued behind it.
                                jdkTimer.schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        readGroups();
                                        cancel();
                                    }
                                }, getPollingTime());
                            }
                        }
                    } catch (InterruptedException e) {
                        break;
                    } catch (Exception e) {
                        logger.error(e.toString());
                    } catch (Error e) {
                        logger.error(e.toString());
                    }
                }
            }
        });
        threadSendQ.start();

        return true;
    }


    protected abstract boolean wasConnected();

    public BitBlock readBit(final String name) {
        Assert.isTrue(bits.containsKey(name), String.format("Not exist bit name %s", name));
        // Returns a copy, so the caller cannot change the stored block; an unknown name fails the
        // assertion.
        return bits.get(name).copy();
    }

    public WordBlock readWord(final String name) {
        Assert.isTrue(words.containsKey(name), String.format("Not exist word name %s", name));
        return words.get(name).copy();
    }


    /**
     * Enqueues every bit group, then every word group, then CHECK_CHGD, so the change check runs
     * after all reads of the round.
     */
    private void readGroups() {
        for (PlcGroup group : groups.values()) {
            if (group.isBitType()) {
                sendQ.enqueue(group);
            }
        }
        for (PlcGroup group : groups.values()) {
            if (!group.isBitType()) {
                sendQ.enqueue(group);
            }
        }

        sendQ.enqueue(QueueCmd.CHECK_CHGD);
    }

    public boolean disconnect() {
        Assert.isTrue(isConnecting(), String.format("[%s] not connecting", getId()));

        // Does not wait for the threads; the next connect joins them before starting new ones, and
        // items left in sendQ stay for it.
        this.connecting = false;
        threadSendQ.interrupt();
        threadEventQ.interrupt();
        return true;
    }

    /** @return true once the PLC has answered the write */
    protected abstract boolean writeBit(final BitBlock bit);

    /** @return true once the PLC has answered the write */
    protected abstract boolean writeWord(final WordBlock word);

    protected abstract void readGroup(final PlcGroup group);

    public void writeBit(final String name, final boolean on) {
        Assert.isTrue(bits.containsKey(name), String.format("Not exist bit name %s", name));

        // Only the copy takes the new value and is sent; the stored block in bits keeps its old
        // state.
        final BitBlock cp = readBit(name);
        cp.setBitOn(on);
        sendQ.enqueue(cp);
    }

    public void writeWord(final String name, final String value) {
        Assert.isTrue(words.containsKey(name), String.format("Not exist word name %s", name));

        final WordBlock cp = readWord(name);
        // Numeric text is scaled by the ratio before sending. For N or SI with ratio 10, the text
        // 1.25 becomes 12.5, truncated to 12, while F keeps 12.5. A ratio of 1 or less, or another
        // format, sends the text as given. Non-numeric text on a scaled path throws
        // NumberFormatException.
        if (cp.getRatio() > 1 && (cp.getFormat() == WordFormat.N || cp.getFormat() == WordFormat.SI))
            cp.setOrgValue(String.valueOf((int)(Double.parseDouble(value) * cp.getRatio())));
        else if (cp.getRatio() > 1 && cp.getFormat() == WordFormat.F)
            cp.setOrgValue(String.valueOf(Double.parseDouble(value) * cp.getRatio()));
        else
            cp.setOrgValue(value);
        sendQ.enqueue(cp);
    }

    /**
     * Call once per connection. The first call starts the poll chain that reschedules itself
     * through CHECK_CHGD; later ones find it waiting in sendQ and start no other.
     */
    protected void onContd() {
        if (!polling) {
            polling = true;
            readGroups();
        }
        // Every call, first or not, reports onConnected with this connector's id.
        getPlcListener().onConnected(getId());
    }
}
