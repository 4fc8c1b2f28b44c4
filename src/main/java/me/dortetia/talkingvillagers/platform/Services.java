package me.dortetia.talkingvillagers.platform;

import java.util.ServiceLoader;

import me.dortetia.talkingvillagers.platform.services.PlatformAttachments;
import me.dortetia.talkingvillagers.platform.services.PlatformHelper;
import me.dortetia.talkingvillagers.platform.services.PlatformNetworking;

/**
 * The loader-specific implementations, each listed in META-INF/services of the loader's jar.
 */
public final class Services {

    public static final PlatformHelper PLATFORM = load(PlatformHelper.class);
    public static final PlatformNetworking NETWORK = load(PlatformNetworking.class);
    public static final PlatformAttachments ATTACHMENTS = load(PlatformAttachments.class);

    private Services() {}

    /**
     * Fails when the loader's jar lists no implementation of the service.
     */
    private static <T> T load(Class<T> service) {
        return ServiceLoader.load(service).findFirst()
                .orElseThrow(() -> new IllegalStateException("No implementation of " + service.getName()));
    }
}
