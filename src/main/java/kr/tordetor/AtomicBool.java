/*
 * A compare-and-set flag: trySetTrue succeeds only from false and trySetFalse only from true, so
 * each flip has one winner.
 */
package kr.tordetor;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * CAS 방식의 락
 */
public class AtomicBool {

    AtomicBoolean atom = new AtomicBoolean();
    
    public boolean trySetTrue() {
        return atom.compareAndSet(false, true);
    }
    
    public boolean trySetFalse() {
        return atom.compareAndSet(true, false);
    }
    
    public boolean get() {
        return atom.get();
    }

}
