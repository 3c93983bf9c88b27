/*
 * Single-method factory that builds a component instance from a ProviderContext.
 */
package factory;

import provider.ProviderContext;

// Makes a component instance for a registrar.
public interface InstanceFactory {
  Object create(ProviderContext context);
}
