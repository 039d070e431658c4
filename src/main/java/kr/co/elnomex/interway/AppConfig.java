/*
 * Spring configuration that picks up annotated components under kr.co.elnomex.interway and adds
 * the bean definitions in spring.xml.
 */
package kr.co.elnomex.interway;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;

@Configuration
@ComponentScan("kr.co.elnomex.interway")
@ImportResource("spring.xml")
public class AppConfig {
}
