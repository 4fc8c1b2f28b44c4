// Stand-in for NeoForge's DeferredRegister: entries made on first use, known by id once the register is on the mod bus.
package net.neoforged.neoforge.registries;

import com.google.common.base.Suppliers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;

public final class DeferredRegister<T> {
    private static final List<DeferredRegister<?>> REGISTERED = new ArrayList<>();

    private final Identifier registryKey;
    private final String namespace;
    private final Map<Identifier, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(Identifier registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(Identifier registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public <I extends T> Supplier<I> register(String name, Supplier<? extends I> factory) {
        Supplier<I> entry = Suppliers.memoize(factory::get);
        entries.put(Identifier.fromNamespaceAndPath(namespace, name), entry);
        return entry;
    }

    /** No registry event to wait for here: the entries are known from now on, each made on first use. */
    public void register(IEventBus bus) {
        REGISTERED.add(this);
    }

    /** The host's registry lookup: every entry of the registry, by id. */
    public static Map<Identifier, Object> entries(Identifier registryKey) {
        Map<Identifier, Object> all = new LinkedHashMap<>();
        for (DeferredRegister<?> register : REGISTERED) {
            if (register.registryKey.equals(registryKey)) register.entries.forEach((id, entry) -> all.put(id, entry.get()));
        }
        return all;
    }
}
