package kr.tordetor.hsms;

/**
 * Base of the events queued to the pump thread; arg1 holds the payload, or null.
 */
abstract class HsmsQo {
  private Object arg1;

  HsmsQo() {
    super();
  }

  HsmsQo(Object arg1) {
    this.arg1 = arg1;
  }

  Object getArg1() {
    return arg1;
  }
}
