/*
 * Talks to the PLC over one TCP socket using binary request frames: HEAD, a byte count, two zero
 * bytes, command, subcommand, three address bytes, the memory code and a point count. The socket
 * is opened on demand by tryComm through wasConnected, and an IOException closes it so the next
 * check reconnects. readGroup walks a group's tokens, reads them in chunks of at most MAX_BIT bits
 * or MAX_WD words, lays the bytes out by offset from the first token's address, and then decodes
 * the blocks from that buffer.
 */
package kr.tordetor.plc.smlp;

import java.io.IOException;

import kr.tordetor.plc.BitBlock;
import kr.tordetor.plc.PlcBlock;
import kr.tordetor.plc.PlcConnector;
import kr.tordetor.plc.PlcGroup;
import kr.tordetor.plc.PlcToken;
import kr.tordetor.plc.WordBlock;
import kr.tordetor.socket.TcpSocket;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.BitUtils;
import kr.tordetor.utils.MemoryBuffer;

public class KncConnector extends PlcConnector {

    /**
     * Largest point counts sent in one read request; readGroup splits a longer token into full
     * chunks of this size plus a remainder.
     */
    static final int MAX_BIT = 7000;
    static final int MAX_WD = 900;
    static byte[] READ = {0x01, 0x04};
    static byte[] WRITE = {0x01, 0x14};
    static byte[] BIT = {0x01, 0x00};
    static byte[] WORD = {0x00, 0x00};
    /**
     * Placed before the length field of every request built here.
     */
    static byte[] HEAD = {0x50, 0x00, 0x00, (byte) 0xff, (byte) 0xff, 0x03, 0x00};

    private TcpSocket tcp = new TcpSocket();
    /** True from onContd until the link is reported lost or disconnect is called. */
    private boolean linked;

    /**
     * Opens no socket; that happens in tryComm when wasConnected finds the socket closed, so this
     * returns true even if the PLC is unreachable.
     */
    @Override
    public boolean connect() {
        super.connect();
        return true;
    }

    /**
     * When a link that onContd reported has dropped, the listener hears onDisconnected once before
     * the retry, because linked is cleared first; each successful reconnect sets linked again and
     * calls onContd.
     */
    private boolean tryComm() {
        if (tcp.isConnected())
            return true;
        // A link that onContd reported and a failed read or write closed was lost.
        if (linked) {
            linked = false;
            getPlcListener().onDisconnected(getId());
        }
        // Address and port are read again on each attempt, so changes to them take effect at the
        // next reconnect.
        tcp.close();
        tcp.setIpAddress(getIpAddress());
        tcp.setPort(getPort());
        tcp.tryConnect(getId());
        tcp.setTimeout(5000);
        if (tcp.isConnected()) {
            linked = true;
            super.onContd();
        }
        return tcp.isConnected();
    }

    @Override
    public boolean disconnect() {
        super.disconnect();
        // Clearing linked here keeps the next tryComm from reporting the same loss a second time.
        linked = false;
        tcp.close();
        if (getPlcListener() != null)
            getPlcListener().onDisconnected(getId());
        return true;
    }

    @Override
    protected boolean wasConnected() {
        if (tcp.isConnected())
            return true;
        return tryComm();
    }

    /**
     * Synchronized, like the other request methods, so a request and its reply are not interleaved
     * with another call on the shared socket.
     */
    @Override
    protected synchronized boolean writeBit(BitBlock bitBlock) {
        try {
            KncMemory memory = ((KncGroup) bitBlock.getPlcGroup()).getMemory();
            MemoryBuffer mb = new MemoryBuffer(64);
            mb.append(HEAD);
            // lenW counts the bytes after the length field: zero pair 2, command 2, subcommand 2,
            // address 3, memory code 1, point count 2, plus one data byte.
            int lenW = 13;
            mb.appendLeUshort(lenW);
            mb.append(0, 0);
            mb.append(WRITE);
            mb.append(BIT);
            byte[] addrbs = BitUtils.reverse(BitUtils.putInt(bitBlock.getAddress()));
            mb.append(addrbs, 0, 3);
            mb.append(memory.getCode());
            mb.appendLeUshort(1);
            // The bit travels in the upper half of the byte (0x10 on), the same half enlargeBits
            // reads first.
            if (bitBlock.isBitOn()) {
                mb.append(0x10);
            } else {
                mb.append(0x00);
            }
            tcp.send(mb.toBytes());
            // The 11-byte reply is read and dropped; its error code is not checked here as it is
            // in readBit, so true means only that a reply arrived.
            tcp.read(11);
            return true;
        } catch (IOException e) {
            logger.warn(e.getMessage());
            // Closing the socket makes the next wasConnected call reconnect through tryComm.
            tcp.close();
            return false;
        }
    }

    @Override
    protected boolean writeWord(WordBlock wordBlock) {
        KncMemory memory = ((KncGroup) wordBlock.getPlcGroup()).getMemory();
        // Not synchronized itself; writeArray is. A 2-point block encodes to 4 bytes, giving lenW
        // 16 and a point count of 2 there.
        return writeArray(memory, wordBlock.getAddress(), wordBlock.encode());
    }

    /** @return true once the PLC has answered the write */
    public synchronized boolean writeArray(KncMemory memory, int address, byte[] bs) {
        try {
            MemoryBuffer mb = new MemoryBuffer(64);
            mb.append(HEAD);
            int lenW = 12 + bs.length;
            mb.appendLeUshort(lenW);
            mb.append(0, 0);
            mb.append(WRITE);
            mb.append(WORD);
            byte[] addrbs = BitUtils.reverse(BitUtils.putInt(address));
            mb.append(addrbs, 0, 3);
            mb.append(memory.getCode());
            // The point count is in words, so bs is expected to hold whole 2-byte words.
            mb.appendLeUshort(bs.length / 2);
            mb.append(bs);
            tcp.send(mb.toBytes());
            tcp.read(11);
            return true;
        } catch (IOException e) {
            logger.warn(e.getMessage());
            tcp.close();
            return false;
        }
    }

    protected synchronized byte[] readBit(KncMemory memory, int addr, int point) throws IOException {
        // Lets readGroup pass a zero remainder, for example a token of exactly 7000 bits, without
        // sending a request.
        if (point < 1)
            return new byte[0];
        MemoryBuffer mb = new MemoryBuffer(64);
        mb.append(HEAD);
        int lenW = 12;
        mb.appendLeUshort(lenW);
        mb.append(0, 0);
        mb.append(READ);
        mb.append(BIT);
        byte[] addrbs = BitUtils.reverse(BitUtils.putInt(addr));
        mb.append(addrbs, 0, 3);
        mb.append(memory.getCode());
        mb.appendLeUshort(point);
        tcp.send(mb.toBytes());
        byte[] rep = tcp.read(11);
        MemoryBuffer mbRd = new MemoryBuffer();
        mbRd.append(rep);
        // The fixed 11-byte reply head holds at offset 7 the byte count of what follows, which
        // includes the 2-byte error code, so length - 2 data bytes remain.
        mbRd.chgPos(7);
        int length = mbRd.readLeShort();
        int errcode = mbRd.readLeShort();
        Assert.isTrue(errcode == 0, String.format("Keyence nak 0x%X", errcode));
        return enlargeBits(tcp.read(length - 2));
    }

    // 한 바이트에 담긴 두 비트(상위 니블, 하위 니블)를
    // 각각 한 바이트로 펼친다.
    byte[] enlargeBits(byte[] org) {
        // The upper half is shifted down and the lower half masked to its lowest bit: 0x11 gives
        // {1, 1}, 0x10 gives {1, 0}, 0x01 gives {0, 1}.
        byte[] bs = new byte[org.length * 2];
        for (int i = 0; i < org.length; i++) {
            byte b = org[i];
            bs[i * 2] = (byte) (b >> 4);
            bs[i * 2 + 1] = (byte) (b & 0x01);
        }
        return bs;
    }

    /**
     * Same frame as readBit with the WORD subcommand; returns two bytes per word in reply order,
     * which KncWordBlock.decode reverses before converting.
     */
    protected synchronized byte[] readWord(KncMemory memory, int addr, int point) throws IOException {
        if (point < 1)
            return new byte[0];
        MemoryBuffer mb = new MemoryBuffer(64);
        mb.append(HEAD);
        int lenW = 12;
        mb.appendLeUshort(lenW);
        mb.append(0, 0);
        mb.append(READ);
        mb.append(WORD);
        byte[] addrbs = BitUtils.reverse(BitUtils.putInt(addr));
        mb.append(addrbs, 0, 3);
        mb.append(memory.getCode());
        mb.appendLeUshort(point);
        tcp.send(mb.toBytes());
        byte[] rep = tcp.read(11);
        MemoryBuffer mbRd = new MemoryBuffer();
        mbRd.append(rep);
        mbRd.chgPos(7);
        int wdLength = mbRd.readLeShort();
        int errcode = mbRd.readLeShort();
        Assert.isTrue(errcode == 0, String.format("Keyence nak 0x%X", errcode));
        return tcp.read(wdLength - 2);
    }

    @Override
    protected void readGroup(PlcGroup group) {
        try {
            KncGroup grpKnc = (KncGroup) group;
            KncMemory memory = grpKnc.getMemory();
            MemoryBuffer all = new MemoryBuffer(4096);
            // Tokens must already exist, so the group's arrange has to run first; every offset in
            // all is measured from this start.
            int start = group.getTokens().get(0).getAddress();
            if (memory.isBitMemory()) {
                for (PlcToken pt : group.getTokens()) {
                    // Zero padding puts each bit's byte at address - start: start 100, first token
                    // 50 bits, next token at 300 gives space = 200 - 50 = 150.
                    int space = (pt.getAddress() - start) - all.length();
                    all.append(new byte[space]);
                    // A 15000-bit token gives div 2: reads of 7000 at +0 and +7000, then 1000 at
                    // +14000.
                    int div = pt.getPoint() / MAX_BIT;
                    for (int i = 0; i < div; i++)
                        all.append(readBit(memory, pt.getAddress() + i * MAX_BIT, MAX_BIT));
                    all.append(readBit(memory, pt.getAddress() + div * MAX_BIT, pt.getPoint() - div * MAX_BIT));
                }
            } else {
                for (PlcToken pt : group.getTokens()) {
                    // Words take two bytes, so offsets double: start 100, first token 50 words
                    // (100 bytes), next token at 300 gives space = 400 - 100 = 300.
                    int space = ((pt.getAddress() - start) * 2) - all.length();
                    all.append(new byte[space]);
                    int div = pt.getPoint() / MAX_WD;
                    for (int i = 0; i < div; i++)
                        all.append(readWord(memory, pt.getAddress() + i * MAX_WD, MAX_WD));
                    all.append(readWord(memory, pt.getAddress() + div * MAX_WD, pt.getPoint() - div * MAX_WD));
                }

            }

            // Bit memory holds one byte per bit, so a block's state is the entry at address -
            // start and its bit index is not used.
            if (memory.isBitMemory()) {
                byte[] allbs = all.toBytes();
                for (PlcBlock x : group.getOrders()) {
                    KncBitBlock bb = (KncBitBlock) x;
                    bb.decode(allbs[bb.getAddress() - start] == 0x01);
                }
            } else if (group.isBitType()) {
                for (PlcBlock x : group.getOrders()) {
                    KncBitBlock bb = (KncBitBlock) x;
                    all.chgPos((bb.getAddress() - start) * 2);
                    byte[] bs = all.read(2);
                    byte b = bb.getBitIndex() < 8 ? bs[0] : bs[1];
                    int calc = b & ONs[bb.getBitIndex()];
                    bb.decode(calc == ONs[bb.getBitIndex()]);
                }
            } else {
                // Each word block takes its own point*2 bytes from its word offset.
                group.getOrders().forEach(x -> {
                    KncWordBlock wd = (KncWordBlock) x;
                    all.chgPos((wd.getAddress() - start) * 2);
                    wd.decode(all.read(wd.getPoint() * 2));
                });
            }
        } catch (IOException e) {
            // A failed read skips all decoding for this pass and closes the socket for
            // reconnection.
            logger.error(e.toString());
            tcp.close();
        }
    }

}
