package kr.tordetor.utils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class LamUtils {

	private LamUtils() {
	}

	/**
	 * A synchronized list that keeps at most max items: an add past that drops the oldest.
	 */
	public static <T> List<T> newFixedList(int max) {
		return Collections.synchronizedList(new LinkedList<T>() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean add(T t) {
				super.add(t);
				while (size() > max)
					removeFirst();
				return true;
			}
		});
	}
}
