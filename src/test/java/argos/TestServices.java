/*
 * Builds the service jars that the kernel tests deploy, each from deploy.xml text and Java sources
 * handed to ServiceJar. The jars form a dependency chain: alpha bundles the greeting library in
 * lib/, beta depends on alpha, and gamma depends on alpha and on the BangBang-domain !!delta. A
 * dependent jar is built with against(...), naming the jars whose classes its sources refer to.
 * Each method calls build anew rather than caching a jar.
 */
package argos;

import java.io.File;
import java.io.IOException;

/**
 * Service jars for the kernel tests.
 */
public class TestServices {

	/** A library for alpha's lib/. */
	public static File greetingLib() throws IOException {
		// No deploy.xml: this jar only carries a class and goes into alpha's lib/ rather than
		// being deployed on its own.
		return new ServiceJar("greeting").source("alpha.lib.Greeting", """
				package alpha.lib;
				public class Greeting {
					public static String greet(String name) { return "Hello " + name; }
				}
				""").build();
	}

	/**
	 * Service alpha: component Alpha with an attribute of each type that ComponentRunner converts,
	 * the injected fields, and a class from its lib/.
	 */
	public static File alpha(String greeting) throws IOException {
		// The attributes cover int, a long past int range, double, a char given a multi-character
		// string, a boxed Integer and boolean. getSummary joins the set values with slashes,
		// followed by the library greeting, whether init saw the expected injected fields, and the
		// flag, so one string checks every conversion. The greeting argument is filled into the
		// XML with formatted. The two shout overloads differ only in arity. unload creates a
		// marker file in the working directory, so a test can see that it ran.
		return new ServiceJar("alpha").deployXml("""
				<service name="alpha" version="1.0">
				  <deploy/>
				  <component name="Alpha" class="alpha.Alpha">
				    <attribute name="count" value="3"/>
				    <attribute name="big" value="40000000000"/>
				    <attribute name="ratio" value="0.5"/>
				    <attribute name="letter" value="xyz"/>
				    <attribute name="boxed" value="7"/>
				    <attribute name="flag" value="true"/>
				    <attribute name="greeting" value="%s"/>
				  </component>
				</service>
				""".formatted(greeting)).lib(greetingLib()).source("alpha.Alpha", """
				package alpha;
				import argos.annotation.*;
				import argos.metadata.*;
				public class Alpha {
					@ServiceMeta public ServiceMetaInfo service;
					@ComponentMeta public ComponentMetaInfo component;
					@ServiceClassLoader public ClassLoader loader;
					private int count; private long big; private double ratio; private char letter;
					private Integer boxed; private String greeting; private boolean injected; private boolean flag;
					public void setCount(int count) { this.count = count; }
					public void setBig(long big) { this.big = big; }
					public void setRatio(double ratio) { this.ratio = ratio; }
					public void setLetter(char letter) { this.letter = letter; }
					public void setBoxed(Integer boxed) { this.boxed = boxed; }
					public void setFlag(boolean flag) { this.flag = flag; }
					public String getGreeting() { return greeting; }
					public void setGreeting(String greeting) { this.greeting = greeting; }
					@Init public void init() {
						injected = "alpha".equals(service.getName()) && "Alpha".equals(component.getName())
								&& loader == service.getClassLoader();
					}
					public String getSummary() {
						return count + "/" + big + "/" + ratio + "/" + letter + "/" + boxed + "/"
								+ alpha.lib.Greeting.greet(greeting) + "/" + injected + "/" + flag;
					}
					@Impact(Impact.INFO) public String shout(String text) { return text.toUpperCase() + "!"; }
					@Impact(Impact.INFO) public String shout(String text, int times) { return text.repeat(times); }
					@Unload public void unload() throws Exception { new java.io.File("unloaded-Alpha").createNewFile(); }
				}
				""").build();
	}

	/**
	 * Service beta, depending on alpha: Beta gets Alpha and its own Zhelper injected; Zhelper,
	 * which Beta depends on, starts first.
	 */
	public static File beta() throws IOException {
		// Beta is declared before Zhelper but depends on it, so start order must come from
		// dependencies, not declaration order. getAlphaSummary ends in true only when the helper
		// was injected. The jar is built against alpha("") because Beta refers to alpha.Alpha.
		return new ServiceJar("beta").deployXml("""
				<service name="beta" version="1.0">
				  <deploy/>
				  <depend on="alpha"/>
				  <component name="Beta" class="beta.Beta">
				    <depend on="Zhelper"/>
				  </component>
				  <component name="Zhelper" class="beta.Zhelper"/>
				</service>
				""").against(alpha("")).source("beta.Zhelper", """
				package beta;
				public class Zhelper {}
				""").source("beta.Beta", """
				package beta;
				import argos.annotation.*;
				public class Beta {
					@Component("Alpha") public alpha.Alpha alpha;
					@Component("Zhelper") public Zhelper helper;
					public String getAlphaSummary() { return alpha.getSummary() + "/" + (helper != null); }
					@Unload public void unload() throws Exception { new java.io.File("unloaded-Beta").createNewFile(); }
				}
				""").build();
	}

	/** Service !!delta: component Delta in the BangBang domain. */
	public static File delta() throws IOException {
		// The !! prefix on the service name puts it in the BangBang domain, while the ServiceJar
		// itself is named plain delta.
		return new ServiceJar("delta").deployXml("""
				<service name="!!delta" version="1.0">
				  <deploy/>
				  <component name="Delta" class="delta.Delta"/>
				</service>
				""").source("delta.Delta", """
				package delta;
				public class Delta {
					public static String name() { return "delta"; }
				}
				""").build();
	}

	/** Service gamma, depending on alpha and !!delta, so its class loader chains theirs. */
	public static File gamma() throws IOException {
		// Gamma calls a class from alpha's lib/ and a class from !!delta, so getBoth, which
		// returns "Hello delta", works only if its class loader reaches both dependencies.
		return new ServiceJar("gamma").deployXml("""
				<service name="gamma" version="1.0">
				  <deploy/>
				  <depend on="alpha"/>
				  <depend on="!!delta"/>
				  <component name="Gamma" class="gamma.Gamma"/>
				</service>
				""").against(alpha("")).against(greetingLib()).against(delta()).source("gamma.Gamma", """
				package gamma;
				public class Gamma {
					public String getBoth() { return alpha.lib.Greeting.greet(delta.Delta.name()); }
				}
				""").build();
	}

	/** A service of one component, given its class body. */
	public static File service(String service, String deployXml, String className, String source) throws IOException {
		// Takes the deploy.xml text and a single source class unchanged, for tests that need a
		// one-off service.
		return new ServiceJar(service).deployXml(deployXml).source(className, source).build();
	}
}
