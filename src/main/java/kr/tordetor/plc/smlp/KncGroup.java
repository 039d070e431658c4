package kr.tordetor.plc.smlp;

import kr.tordetor.plc.PlcGroup;

public class KncGroup extends PlcGroup {

    //전체 블록을 하나의 메모리 구역의 주소만 있다고 가정한다.
    private KncMemory memory = KncMemory.DM;

    /**
     * readGroup and the write methods use this area's code and bit/word mode for every block.
     */
    public KncMemory getMemory() {
        return memory;
    }

    public void setMemory(KncMemory memory) {
        this.memory = memory;
    }

}
