package es.alverio.core.provider;

import es.a.a.d.c_2;
import es.dnie.callback.PasswordCallback;

import java.security.Provider;
import java.security.Security;

/**
 * <p>Registro del proveedor criptogr&aacute;fico del DNIe.</p>
 */
public final class ProviderRegistry {

    private ProviderRegistry() {
        // Utilidad
    }

    /**
     * Registra de nuevo el proveedor del DNIe, construido con el di&aacute;logo de contrase&ntilde;a
     * indicado, en lugar del que hubiera.
     * @param callback Di&aacute;logo que pide la confirmaci&oacute;n de las claves y el PIN.
     * @return El proveedor registrado.
     */
    public static Provider register(final PasswordCallback callback) {
        final Provider provider = new c_2(callback);
        // addProvider leaves an installed provider of the same name in place, so the old one is
        // removed first and the new callback is used.
        Security.removeProvider(provider.getName());
        Security.addProvider(provider);
        return provider;
    }
}
