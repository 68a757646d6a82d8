package eltabex.domain;

import java.util.Collection;

/**
 * An object that keeps the FDS fields EltaBex does not read, per record type.
 */
public interface ICustomFDSPropsContainer {

   void getCustomFDSTypes(Collection<String> recTypes);

   void setCustomFDSProps(String recType, CustomFDSProps props);

   CustomFDSProps getCustomFDSProps(String recType);
}
