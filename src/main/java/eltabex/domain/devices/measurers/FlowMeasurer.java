package eltabex.domain.devices.measurers;

/**
 * A device measuring the flow through a vent (devices are not rebuilt; the picker knows the type).
 */
public class FlowMeasurer {
}
