// Stand-in for the maker's thunderheadeng.units unit source: tells a value field the unit to show its value in now.
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

public interface UnitSource {
    Unit getUnit();
}
