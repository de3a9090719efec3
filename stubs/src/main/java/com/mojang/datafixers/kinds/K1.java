// Stand-in for Mojang DataFixerUpper: marker for a type constructor.
package com.mojang.datafixers.kinds;

public interface K1 {
}
