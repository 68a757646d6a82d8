package eltabex.legacy_2012_1;

/**
 * Handed to the 2012.1 legacy objects while they are converted to the current model types.
 */
public class LegacyDictionary_2012_1 {
}
