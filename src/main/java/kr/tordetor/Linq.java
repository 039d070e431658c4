package kr.tordetor;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * 자바 스트림을 명시적으로 사용하기 위해, <code>default 메서드</code> 를 사용해 인터페이스 사용하도록 제안한다.<br>
 * <code>default 메서드</code> 를 이용하기 때문에, 클래스는 선언부에 <code>implements</code> 를 추가하고, 정적 <code>getInstance</code> 메서드를 통해 구현체 인스턴스를 얻어
 * <code>public static final</code> 형태로 사용한다.<br>
 * 함수 호출 시, 직접 사용으로 인해 require, 람다 함수를 직접 사용할 수 있다.<br>
 * 기본 클라이언트 제공 구현체로 <code>인터페이스 기본 구현 인스턴스</code> 패턴을 사용한다.
 */
public interface Linq {

    /**
     * This is a shared, stateless instance; all behaviour lives in the default methods.
     */
    Linq instance = new Linq() {
    };

    static Linq getInstance() {
        return instance;
    }

    default <T> Collector<T, ?, List<T>> toList() {
        // Lists come back as CopyOnWriteArrayList, so every later add copies the whole array.
        return Collectors.toCollection(CopyOnWriteArrayList::new);
    }

    default <K, T> Collector<? super T, ?, ?> toMap(Function<? super T, ? extends K> key) {
        // Each element is its own value. A duplicate key throws IllegalStateException, and a null
        // key throws NullPointerException.
        return Collectors.toConcurrentMap(key, x -> x);
    }

    default <K, T extends Comparable<? super T>> Comparator<K> orderAsc(Function<? super K, ? extends T> key) {
        return Comparator.comparing(key);
    }

    default <K, T extends Comparable<? super T>> Comparator<? super K> orderDesc(Function<? super K, ? extends T> key) {
        // The key's natural order is reversed. A null extracted key throws when compared.
        return Comparator.comparing(key).reversed();
    }

    default <T, K> Collector<T, ?, Map<K, List<T>>> groupList(Function<? super T, ? extends K> key) {
        return Collectors.groupingBy(key);
    }

}
