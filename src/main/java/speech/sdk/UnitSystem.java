package speech.sdk;

import mms.UnitConverter;

/** The name the health screens and pickers give the unit converter (UnitPolicy.getUnitSystem). */
public abstract class UnitSystem extends UnitConverter {
}
