package kr.tordetor.hsms;

/**
 * Base of the events queued to the pump thread; payload holds the message or log line, or null.
 */
abstract class HsmsQo {
  private Object payload;

  HsmsQo() {
    super();
  }

  HsmsQo(Object payload) {
    this.payload = payload;
  }

  Object getPayload() {
    return payload;
  }
}
