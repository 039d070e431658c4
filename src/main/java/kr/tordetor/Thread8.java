/*
 * Builds and starts a platform thread: group, daemonFalse and name only record builder fields, and
 * start reads them to create, configure and launch the thread, which is a daemon unless
 * daemonFalse was called.
 */
package kr.tordetor;

/**
 * 편의성을 위한 스레드 생성 빌더를 제공한다.
 * 디폴트 상태가 daemonTrie 이다.
 */
public class Thread8 {
    
    private ThreadGroup group = null;
    private boolean daemon = true;
    private String name = null;
    
    private Thread8() {}
    
    public static Thread8 platform() {
        return new Thread8();
    }
    
    public Thread8 group(ThreadGroup group) {
        this.group = group;
        return this;
    }
    
    public Thread8 daemonFalse() {
        this.daemon = false;
        return this;
    }
    
    public Thread8 name(String name) {
        this.name = name;
        return this;
    }
    
    public Thread start(Runnable task) {
        Thread thread = null;
        if (group != null) {
            thread = new Thread(group, task);
        } else {
            thread = new Thread(task);
        }
        
        if (name != null) {
            thread.setName(name);
        }
        
        // Daemon status must be set before start; Thread rejects the change once started.
        thread.setDaemon(daemon);
        thread.start();
        return thread;
    }

}
