/*
 * Collects conditions in order and tests a value against all of them; getInstance returns a fresh
 * empty container on each call, and an empty container matches every value.
 */
package kd.hrmp.hric.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * 条件容器：按追加顺序保存条件，allMatch 时全部满足才为真
 */
public class PredicateContainer<T> {

    private final List<Predicate<T>> predicateList = new ArrayList<>();

    public static <T> PredicateContainer<T> getInstance() {
        return new PredicateContainer<>();
    }

    /**
     * Returns this so appends can be chained.
     */
    public PredicateContainer<T> append(Predicate<T> predicate) {
        predicateList.add(predicate);
        return this;
    }

    /**
     * Stops at the first condition that fails, so later conditions are not evaluated.
     */
    public boolean allMatch(T value) {
        for (Predicate<T> predicate : predicateList) {
            if (!predicate.test(value)) {
                return false;
            }
        }
        return true;
    }
}
