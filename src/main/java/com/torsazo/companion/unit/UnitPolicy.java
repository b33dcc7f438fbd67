package com.torsazo.companion.unit;

import speech.sdk.UnitSystem;

/** The newer form of IUnitPolicy: the converters as UnitSystem. */
public class UnitPolicy extends IUnitPolicy {

    public static UnitSystem getUnitSystem(UNIT unit) {
        return (UnitSystem) createPolicy(unit);
    }

    /** The system of the "units" setting. */
    public static UnitSystem getUnitSystem() {
        return (UnitSystem) getPolicy();
    }

    public static UnitSystem getCurrentUnitSystem() {
        return getUnitSystem();
    }
}
