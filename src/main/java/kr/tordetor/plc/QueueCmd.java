package kr.tordetor.plc;

/**
 * Package-private, so only classes in kr.tordetor.plc can use this command.
 */
enum QueueCmd {
    /**
     * 변경된 값을 확인한다.
     */
    CHECK_CHGD
}
