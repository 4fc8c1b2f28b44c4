// Stand-in for NeoForge's DeferredRegister: entries made on first use.
package net.neoforged.neoforge.registries;

import com.google.common.base.Suppliers;

import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;

public final class DeferredRegister<T> {
    private DeferredRegister() {}

    public static <T> DeferredRegister<T> create(Identifier registryKey, String namespace) {
        return new DeferredRegister<>();
    }

    public <I extends T> Supplier<I> register(String name, Supplier<? extends I> factory) {
        return Suppliers.memoize(factory::get);
    }

    /** No registry event to wait for here: entries are made on first use. */
    public void register(IEventBus bus) {
    }
}
