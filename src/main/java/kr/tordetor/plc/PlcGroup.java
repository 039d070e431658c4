package kr.tordetor.plc;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kr.tordetor.utils.Assert;

public abstract class PlcGroup {

    /**
     * 추가된 주소. 사용자에 의해 추가된 주소를 포함한다.
     */
    private Map<String, PlcBlock> addBlocks = new HashMap<>();
    /**
     * 주소를 통신 순서로 배열한다.
     */
    private List<PlcBlock> orders = new CopyOnWriteArrayList<>();
    /**
     * 주소 배치로 생성된 통신 단위
     */
    private List<PlcToken> tokens = new ArrayList<>();
    private String name = "";
    private boolean bitType = false;
    /**
     * 상태값이 변하면 사용자에게 값을 알리는데, 최초는 상태값을 알리지 않는다.
     */
    private boolean firstChanged = true;
    /**
     * 통신 Token을 구성하는 주소 최대 간격.
     */
    private int gapSize = 200;

    public Map<String, PlcBlock> getAddedBlocks() {
        return addBlocks;
    }

    public int getGapSize() {
        return gapSize;
    }

    public void setGapSize(int gapSize) {
        this.gapSize = gapSize;
    }

    public List<PlcBlock> getOrders() {
        return orders;
    }

    public List<PlcToken> getTokens() {
        return tokens;
    }

    public boolean isFirstChanged() {
        return firstChanged;
    }

    public void setFirstChanged(boolean firstChanged) {
        this.firstChanged = firstChanged;
    }

    public boolean isBitType() {
        return bitType;
    }

    public void setBitType(boolean bitType) {
        this.bitType = bitType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Rejects a second block with the same name and stores a clone, so the caller's object is not
     * the one the group updates. Anything that is not a BitBlock must be a WordBlock, or the cast
     * fails.
     */
    public void addBlock(PlcBlock plcBlock) {
        Assert.isTrue(!addBlocks.containsKey(plcBlock.getName()), String.format("Duplicate block name %s", plcBlock.getName()));
        if (plcBlock instanceof BitBlock) {
            addBlocks.put(plcBlock.getName(), ((BitBlock) plcBlock).copy());
        } else {
            addBlocks.put(plcBlock.getName(), ((WordBlock) plcBlock).copy());
        }
    }

    /**
     * Call after all blocks are added. An empty group fails at getOrders().get(0). Tokens are made
     * anew on each call, so a second connect does not add to those of the first.
     */
    public void arrange() {
        tokens.clear();
        // Bit groups sort by address, then bit index. Word groups sort by address, then point
        // count. The token loop below depends on this order.
        if (isBitType()) {
            List<BitBlock> ords = addBlocks.values().stream().map(BitBlock.class::cast)
                    .sorted(Comparator.comparing(BitBlock::getAddress).thenComparing(BitBlock::getBitIndex))
                    .collect(Collectors.toList());
            orders = new CopyOnWriteArrayList<>(ords);
        } else {
            List<WordBlock> ords = addBlocks.values().stream().map(WordBlock.class::cast)
                    .sorted(Comparator.comparing(PlcBlock::getAddress).thenComparing(PlcBlock::getPoint))
                    .collect(Collectors.toList());
            orders = new CopyOnWriteArrayList<>(ords);
        }

        // 각 주소의 앞뒤 주소 설정
        for (int i = 0; i < getOrders().size(); i++) {
            PlcBlock blk = getOrders().get(i);
            // The first block is its own pre and the last is its own next, so neighbours are never
            // null.
            blk.setPre(i == 0 ? blk : getOrders().get(i - 1));
            blk.setNext(i == getOrders().size() - 1 ? blk : getOrders().get(i + 1));
        }
        // 통신 토큰 생성
        int tokAddr = getOrders().get(0).getAddress();
        for (PlcBlock block : getOrders()) {
            if (!block.needNewToken(getGapSize()))
                continue;
            // A token spans from tokAddr to the end of the current block: tokAddr 100 and a block
            // at 150 with point 2 give PlcToken(100, 52). The next token starts at the following
            // block's address.
            tokens.add(new PlcToken(tokAddr, block.getAddress() + block.getPoint() - tokAddr));
            tokAddr = block.getNext().getAddress();
        }
        // 각 주소에 그룹을 지정한다.
        getOrders().forEach(x -> x.setPlcGroup(this));
    }

    @Override
    public String toString() {
        return String.format("Group %s bitType:%s blockCount:%d", getName(), isBitType(), getAddedBlocks().size());
    }
}
