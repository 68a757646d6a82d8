package eltabex.domain.view;

/**
 * A box clipping the views to its inside (the section-box feature is not rebuilt; the picker knows the type).
 */
public class SectionBox {
}
