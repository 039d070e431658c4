package kr.tordetor;

import kr.tordetor.utils.ClassUtils;

/**
 * 기본적으로 객체 상태를 확인 할 수 있게 toString 구현 제공한다.
 */
public abstract class Fojo {

    @Override
    public String toString() {
        // Every subclass shares the ClassUtils string form unless it overrides this method.
        return ClassUtils.toString(this);
    }

}
