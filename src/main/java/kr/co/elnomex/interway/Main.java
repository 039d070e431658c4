/*
 * Builds the Spring context from AppConfig, which creates its beans on construction, then calls
 * LockUtils.quietWait.
 */
package kr.co.elnomex.interway;

import kr.tordetor.concurrent.LockUtils;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class Main {

    public static void main(String[] args)
            throws InterruptedException {
        new AnnotationConfigApplicationContext(AppConfig.class);

        LockUtils.quietWait();

    }
}
