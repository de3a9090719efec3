// Stand-in for Mojang DataFixerUpper: the applicative that Products.Pn.apply combines through.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

/**
 * DataFixerUpper's Applicative also extends Functor and offers ap, ap2 and upward; this stub has
 * only point and combine.
 */
public interface Applicative<F extends K1, Mu extends Applicative.Mu> {
    interface Mu extends K1 {
    }

    <A> App<F, A> point(A value);

    // Combines the parts into one, calling the function with the parts' values in order.
    <R> App<F, R> combine(List<? extends App<F, ?>> parts, Function<Object[], R> function);
}
