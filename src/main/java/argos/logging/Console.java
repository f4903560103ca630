/*
 * Replaces System.out with a singleton stream that filters and redirects console text and
 * broadcasts it as notifications. Any output containing one of a fixed list of noise phrases is
 * dropped. Text containing "] Severe: " or "] Warning: " goes to the error stream, and everything
 * else goes to the previous standard output. Each passed write also becomes a Notification of type
 * OUTPUT, sent through the proxy once it is assigned. Every print and println overload turns its
 * value into bytes and funnels them through write(byte[],int,int), where the filtering, routing
 * and notification all happen. After setExiting, all output is discarded.
 */
package argos.logging;

import argos.annotation.Description;
import argos.annotation.InstrumentThisClassOnly;
import argos.annotation.NotificationSender;
import argos.annotation.RemoveInstrumentation;
import argos.proxy.NotificationProxy;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;

/**
 * Logging Utilities.
 *
 */
@InstrumentThisClassOnly
@Description("Console output")
public class Console extends PrintStream {
    /**
     * Built when the class is first loaded, and its constructor installs it as System.out, so
     * touching Console at all redirects standard output.
     */
    public static final Console console = new Console();
    public static final String OUTPUT = "Output";
    @NotificationSender
    public NotificationProxy proxy;

    /**
     * Captured when the instance is constructed, so later changes to System.err do not affect
     * where warnings go.
     */
    private PrintStream error = System.err;
    /**
     * Case-sensitive substrings; a write whose text contains any of them anywhere is suppressed.
     */
    private List<String> strings;
    private boolean exiting;
    /**
     * Notification sequence number, read and incremented only inside the lock in send.
     */
    private long sequence = 0;

    private Console() {
        // The stream wrapped here is the one that was System.out before this constructor ran, so
        // super.write reaches the real console rather than looping back into this object.
        super(System.out);
        strings = new ArrayList<String>();
        strings.add(" INFO org.mortbay.log - Logging to org.slf4j.impl.SimpleLogger");
        strings.add(" INFO org.mortbay.log - Started SocketConnector @");
        strings.add(" INFO org.mortbay.log - jetty-6.1.1");
        strings.add("::INFO:  Logging to STDERR via org.mortbay.log.StdErrLog");
        strings.add("::INFO:  jetty-6.1.1");
        strings.add("::INFO:  Started SocketConnector @");
        strings.add("INFO:  jsp: init");
        strings.add("INFO:  default: init");
        strings.add(":INFO:  default: destroy");
        strings.add("Creating new servlet engine config file: /WEB-INF/server-config.wsdd");
        strings.add("[JavaUtils] Warning: Unable to find required classes (javax.activation.DataHandler and javax.mail.internet.MimeMultipart). Attachment support is disabled.");
        strings.add("[EngineConfigurationFactoryServlet] Warning: Unable to load/create servlet engine config file, attempting internal default (from jar).");
        strings.add("started and ready to accept connections on port");
        strings.add(" - (485682) shutdown at");
        strings.add("Unable to find required classes (javax.activation.DataHandler and javax.mail.internet.MimeMultipart)");
        strings.add("log4j:WARN");

        // This must come after super(System.out); swapping the order would make the console wrap
        // itself.
        System.setOut(this);
        exiting = false;
    }

    @Override
    @RemoveInstrumentation
    public void write(final byte[] buf, final int off, final int len) {
        if (exiting) {
            return;
        }
        // The filter and the level check look at the off..len slice only.
        final String s = new String(buf, off, len);
        // For example, a write of "log4j:WARN no appenders" is dropped and sends no notification.
        if (!contains(s)) {
            // Warnings and errors go to the error stream
            if (s.indexOf("] Severe: ") != -1 || s.indexOf("] Warning: ") != -1) {
                error.write(buf, off, len);
            } else {
                super.write(buf, off, len);
            }
            send(s);
        }
    }

    private boolean contains(final String s) {
        for (final String string : this.strings) {
            if (s.indexOf(string) != -1) {
                return true;
            }
        }

        return false;
    }

    @Override
    @RemoveInstrumentation
    public void println() {
        // Always CR LF, whatever the platform line separator is.
        final byte[] ln = {'\r', '\n'};
        write(ln, 0, ln.length);
    }

    @Override
    @RemoveInstrumentation
    public void print(final Object o) {
        final String s = String.valueOf(o);
        final byte[] bytes = s.getBytes();
        write(bytes, 0, bytes.length);
    }

    @Override
    @RemoveInstrumentation
    public void print(final String s) {
        final byte[] bytes = String.valueOf(s).getBytes();
        write(bytes, 0, bytes.length);
    }

    @Override
    @RemoveInstrumentation
    public void print(final boolean b) {
        final String s;
        if (b) {
            s = "true";
        } else {
            s = "false";
        }
        // The length in chars is used as the byte count; this holds because these strings are
        // ASCII and encode to one byte per char in an ASCII-compatible default charset.
        write(s.getBytes(), 0, s.length());
    }

    @Override
    @RemoveInstrumentation
    public void print(final char c) {
        final String s = Character.toString(c);
        final byte[] bytes = s.getBytes();
        write(bytes, 0, bytes.length);
    }

    @Override
    @RemoveInstrumentation
    public void print(final char[] c) {
        final String s = new String(c);
        final byte[] bytes = s.getBytes();
        write(bytes, 0, bytes.length);
    }

    @Override
    @RemoveInstrumentation
    public void print(final double d) {
        final String s = Double.toString(d);
        write(s.getBytes(), 0, s.length());
    }

    @Override
    @RemoveInstrumentation
    public void print(final float f) {
        final String s = Float.toString(f);
        write(s.getBytes(), 0, s.length());
    }

    @Override
    @RemoveInstrumentation
    public void print(final int i) {
        final String s = Integer.toString(i);
        write(s.getBytes(), 0, s.length());
    }

    @Override
    @RemoveInstrumentation
    public void print(final long l) {
        final String s = Long.toString(l);
        write(s.getBytes(), 0, s.length());
    }

    @Override
    @RemoveInstrumentation
    public void println(final Object o) {
        // The text and the line break are separate writes, so if the text is filtered out, the
        // line break is still printed.
        print(o);
        println();
    }

    @Override
    @RemoveInstrumentation
    public void println(final String s) {
        // A null string is printed as the literal "null" by recursing, and that text then passes
        // through the same filter.
        if (s == null) {
            println("null");
        } else if (!contains(s)) {
            print(s);
            println();
        }
    }

    @Override
    @RemoveInstrumentation
    public void println(final boolean b) {
        print(b);
        println();
    }

    @Override
    @RemoveInstrumentation
    public void println(final char c) {
        print(c);
        println();
    }

    @Override
    @RemoveInstrumentation
    public void println(final char[] c) {
        print(c);
        println();
    }

    @Override
    @RemoveInstrumentation
    public void println(final double d) {
        print(d);
        println();
    }

    @Override
    @RemoveInstrumentation
    public void println(final float f) {
        print(f);
        println();
    }

    @Override
    @RemoveInstrumentation
    public void println(final int i) {
        print(i);
        println();
    }

    @Override
    @RemoveInstrumentation
    public void println(final long l) {
        print(l);
        println();
    }

    @RemoveInstrumentation
    public void setExiting() {
        // One-way switch; nothing resets it, so output stays off for the rest of the run.
        this.exiting = true;
    }

    public MBeanNotificationInfo[] getNotificationInfo() {
        final MBeanNotificationInfo[] not = new MBeanNotificationInfo[1];
        not[0] = new MBeanNotificationInfo(new String[]{OUTPUT}, Notification.class.getName(), "Emitted Something is written to console.");
        return not;
    }

    private void send(final String text) {
        final Notification not;
        synchronized (this) {
            // The lock gives concurrent writers distinct sequence numbers, and the send itself
            // happens outside it.
            not = new Notification(OUTPUT, getClass().getName(), this.sequence++, text);
        }
        // Assigned from outside through the annotated public field; until then, each notification
        // is built and discarded.
        if (this.proxy != null) {
            this.proxy.send(not);
        }
    }
}
