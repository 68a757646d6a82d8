package eltabex.domain.hvac;

/**
 * A node of an HVAC network (the HVAC feature is not rebuilt; the picker knows the type).
 */
public class HvacNode {
}
