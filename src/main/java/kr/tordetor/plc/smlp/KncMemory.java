/*
 * Lists the memory areas a group can address: each constant gives the one-byte code sent after the
 * address in every request and says whether the area is bit-addressed, which makes readGroup read
 * one byte per bit rather than two per word.
 */
package kr.tordetor.plc.smlp;

public enum KncMemory {
    RX {
        @Override
        public int getCode() {
            return 0x9C;
        }

        @Override
        public boolean isBitMemory() {
            return true;
        }
    },
    RY {
        @Override
        public int getCode() {
            return 0x9D;
        }

        @Override
        public boolean isBitMemory() {
            return true;
        }
    },
    B {
        @Override
        public int getCode() {
            return 0xA0;
        }

        @Override
        public boolean isBitMemory() {
            return true;
        }
    },
    W {
        @Override
        public int getCode() {
            return 0xB4;
        }

    },
    MR {
        @Override
        public int getCode() {
            return 0x90;
        }

        @Override
        public boolean isBitMemory() {
            return true;
        }
    },
    LR {
        @Override
        public int getCode() {
            return 0x92;
        }

        @Override
        public boolean isBitMemory() {
            return true;
        }
    },
    DM {
        @Override
        public int getCode() {
            return 0xA8;
        }

    },
    ZF {
        @Override
        public int getCode() {
            return 0xB0;
        }
    };

    /**
     * All eight constants override this, so none of them returns the 0x00 default.
     */
    public int getCode() {
        return 0x00;
    }

    /**
     * Left false by W, DM and ZF, which readGroup therefore reads as words.
     */
    public boolean isBitMemory() {
        return false;
    }

}
