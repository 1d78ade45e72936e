// Host glue: Java agent that boots the real Mixin library and applies the mixin configs named in neoforge.mods.toml.
package standin.host.mixin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class MixinAgent {
	private static final Pattern CONFIG = Pattern.compile("^\\s*config\\s*=\\s*[\"'](.+?)[\"']");
	private static final String[] SKIP = { "java/", "javax/", "jdk/", "sun/", "com/sun/", "org/spongepowered/",
			"org/objectweb/", "com/google/", "org/apache/", "org/slf4j/", "org/joml/", "org/jetbrains/", "org/intellij/",
			"io/netty/", "net/neoforged/bus/", "net/jodah/", "org/junit/", "org/opentest4j/", "org/apiguardian/",
			"standin/host/mixin/" };

	private MixinAgent() { }

	public static void premain(String args, Instrumentation inst) throws IOException {
		// Named outright: ServiceLoader would otherwise trip over the jar's LaunchWrapper service when it comes first.
		System.setProperty("mixin.service", StandInMixinService.class.getName());
		MixinBootstrap.init();
		// The host is a client with its integrated server in one process.
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		for (String config : mixinConfigs()) {
			Mixins.addConfiguration(config);
		}
		StandInMixinService service = (StandInMixinService) MixinService.getService();
		service.gotoPhase(MixinEnvironment.Phase.DEFAULT);
		IMixinTransformer transformer = service.transformerFactory.createTransformer();
		inst.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
				if (name == null || loader == null || redefined != null || skipped(name)) return null;
				String dotted = name.replace('/', '.');
				List<String> outer = service.applied.get();
				List<String> lines = new ArrayList<>();
				service.applied.set(lines);
				try {
					byte[] out = transformer.transformClassBytes(dotted, dotted, bytes);
					lines.forEach(System.out::println);
					return out == bytes ? null : out;
				} catch (Throwable t) {
					// The JVM would swallow this silently; say what went wrong and load the class untouched.
					System.err.println("[mixin] failed to transform " + dotted);
					t.printStackTrace();
					return null;
				} finally {
					service.applied.set(outer);
				}
			}
		});
	}

	private static boolean skipped(String name) {
		for (String prefix : SKIP) {
			if (name.startsWith(prefix)) return true;
		}
		return false;
	}

	/** The config="..." lines under every [[mixins]] table of each META-INF/neoforge.mods.toml on the classpath. */
	static List<String> mixinConfigs() throws IOException {
		List<String> configs = new ArrayList<>();
		for (URL url : Collections.list(ClassLoader.getSystemResources("META-INF/neoforge.mods.toml"))) {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
				boolean inMixins = false;
				for (String line; (line = in.readLine()) != null; ) {
					String trimmed = line.trim();
					if (trimmed.startsWith("[")) {
						inMixins = trimmed.equals("[[mixins]]");
					} else if (inMixins) {
						Matcher m = CONFIG.matcher(trimmed);
						if (m.find() && !configs.contains(m.group(1))) configs.add(m.group(1));
					}
				}
			}
		}
		return configs;
	}
}
