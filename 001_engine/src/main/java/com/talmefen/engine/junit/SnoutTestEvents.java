package com.talmefen.engine.junit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.junit.platform.engine.TestExecutionResult;
import org.junit.platform.engine.TestSource;
import org.junit.platform.engine.support.descriptor.ClassSource;
import org.junit.platform.engine.support.descriptor.MethodSource;
import org.junit.platform.launcher.TestExecutionListener;
import org.junit.platform.launcher.TestIdentifier;
import org.junit.platform.launcher.TestPlan;

/**
 * Streams test execution events as JSON lines to the socket the daemon is
 * listening on.
 *
 * Each event carries a stable uniqueId plus the parent's uniqueId, so
 * nesting (engine to class to test) can be rebuilt from the events rather
 * than from test names alone. The engine root itself is not reported.
 *
 * stdout/stderr written during a test are tee'd to the socket as well
 * (and through to the original streams, so the console report keeps
 * showing them).
 *
 * Disabled entirely when the SNOUT_TEST_EVENTS env var (a host:port set
 * by the daemon) is absent.
 */
public final class SnoutTestEvents implements TestExecutionListener {

  private Writer out;
  private TestPlan plan;

  private final Set<String> shown = new HashSet<>();
  private final Map<String, Long> started = new HashMap<>();
  private volatile String current; // the test currently running
  private PrintStream originalOut, originalErr;

  @Override
  public void testPlanExecutionStarted(TestPlan testPlan) {
    String addr = System.getenv("SNOUT_TEST_EVENTS");
    if (addr == null || addr.isEmpty()) {
      return; // not running under the daemon
    }
    // The last colon splits host from port, so a host that itself contains colons still parses.
    // Without any colon, substring(0, -1) throws and reporting stays disabled.
    int colon = addr.lastIndexOf(':');
    try {
      // A bad port or an unreachable daemon lands in the catch below, so the run proceeds without
      // events.
      Socket socket = new Socket(addr.substring(0, colon), Integer.parseInt(addr.substring(colon + 1)));
      out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    } catch (IOException | RuntimeException ex) {
      out = null; // never fail the build over event reporting
      return;
    }
    this.plan = testPlan;
    originalOut = System.out;
    originalErr = System.err;
    // Autoflush makes each println flush the Tee, which sends any line still buffered without a
    // trailing newline.
    System.setOut(new PrintStream(new Tee(originalOut, "stdout"), true));
    System.setErr(new PrintStream(new Tee(originalErr, "stderr"), true));
  }

  @Override
  public void testPlanExecutionFinished(TestPlan testPlan) {
    // The original streams are set only once the socket opened; a failed write since then still
    // leaves the tees installed.
    if (originalOut == null) {
      return;
    }
    // Flush while the tees are still installed, so buffered partial lines are sent before the
    // socket closes.
    System.out.flush();
    System.err.flush();
    System.setOut(originalOut);
    System.setErr(originalErr);
    try {
      if (out != null) {
        out.close();
      }
    } catch (IOException ignored) {
      // shutting down anyway
    }
    // Every later callback and send sees null and does nothing.
    out = null;
  }

  @Override
  public void executionStarted(TestIdentifier id) {
    if (out == null || !id.getParentId().isPresent()) {
      return; // the engine root is never reported
    }
    shown.add(id.getUniqueId());
    started.put(id.getUniqueId(), System.currentTimeMillis());
    if (id.isTest()) {
      // Only tests set current, so output from container-level setup never becomes an output
      // event.
      current = id.getUniqueId();
    }
    send(describe("started", id));
  }

  @Override
  public void executionSkipped(TestIdentifier id, String reason) {
    if (out == null || !id.getParentId().isPresent()) {
      return;
    }
    // A skipped node has no executionStarted call, so a started/finished pair is synthesized here
    // with zero duration.
    shown.add(id.getUniqueId());
    send(describe("started", id));
    Map<String, Object> e = describe("finished", id);
    e.put("outcome", "skipped");
    e.put("durationMillis", 0);
    if (reason != null) {
      e.put("message", reason);
    }
    send(e);
  }

  @Override
  public void executionFinished(TestIdentifier id, TestExecutionResult result) {
    // Only ids that produced a started event get a finished one; this also excludes the engine
    // root.
    if (out == null || !shown.contains(id.getUniqueId())) {
      return;
    }
    if (id.getUniqueId().equals(current)) {
      // Pushes any partial line out as output for this test before its finished event goes out.
      System.out.flush(); // drain the test's output before announcing it finished
      System.err.flush();
      current = null;
    }
    Map<String, Object> e = describe("finished", id);
    TestExecutionResult.Status status = result.getStatus();
    e.put("outcome", status == TestExecutionResult.Status.SUCCESSFUL ? "passed"
        : status == TestExecutionResult.Status.FAILED ? "failed" : "skipped");
    // Removing keeps the map from growing across a long run; a missing start time reports 0.
    Long t = started.remove(id.getUniqueId());
    e.put("durationMillis", t == null ? 0L : System.currentTimeMillis() - t);
    if (result.getThrowable().isPresent()) {
      Throwable thrown = result.getThrowable().get();
      // A null message falls back to toString, so the class name still appears.
      e.put("message", thrown.getMessage() != null ? thrown.getMessage() : thrown.toString());
      e.put("exception", thrown.getClass().getName());
      StringWriter trace = new StringWriter();
      thrown.printStackTrace(new PrintWriter(trace));
      e.put("stackTrace", trace.toString());
    }
    send(e);
  }

  private Map<String, Object> describe(String event, TestIdentifier id) {
    Map<String, Object> e = new LinkedHashMap<>();
    e.put("event", event);
    e.put("kind", id.isTest() ? "test" : "suite");
    e.put("id", id.getUniqueId());
    // A parent that was never reported is sent as null, so no event is
    // parented by an id the receiver has never seen.
    String parent = id.getParentId().orElse(null);
    e.put("parent", parent != null && shown.contains(parent) ? parent : null);
    String className = null;
    String name = id.getDisplayName();
    TestSource source = id.getSource().orElse(null);
    if (source instanceof MethodSource) {
      MethodSource m = (MethodSource) source;
      className = m.getClassName();
      // Method name followed by its parameter types in parentheses, with empty parentheses when
      // none are given.
      name = m.getMethodName() + "(" + (m.getMethodParameterTypes() == null ? "" : m.getMethodParameterTypes()) + ")";
    } else if (source instanceof ClassSource) {
      className = ((ClassSource) source).getClassName();
      name = className;
    }
    e.put("name", name);
    e.put("displayName", id.getDisplayName());
    e.put("className", className);
    e.put("task", "surefire");
    return e;
  }

  /**
   * Synchronized because tee flushes on test threads and listener callbacks can interleave; each
   * JSON line must be written whole.
   */
  private synchronized void send(Map<String, Object> event) {
    if (out == null) {
      return;
    }
    try {
      out.write(json(event));
      out.write('\n');
      out.flush();
    } catch (IOException e) {
      // After the first write failure the socket is closed and all further events are dropped,
      // while the tees keep forwarding to the console.
      try {
        out.close();
      } catch (IOException ignored) {
        // the socket is gone anyway
      }
      out = null;
    }
  }

  static String json(Map<String, Object> map) {
    StringBuilder s = new StringBuilder("{");
    for (Map.Entry<String, Object> e : map.entrySet()) {
      // Length above one means at least one pair follows the opening brace.
      if (s.length() > 1) {
        s.append(',');
      }
      quote(s, e.getKey());
      s.append(':');
      Object v = e.getValue();
      if (v == null) {
        s.append("null");
      } else if (v instanceof Number || v instanceof Boolean) {
        s.append(v);
      } else {
        quote(s, v.toString());
      }
    }
    return s.append('}').toString();
  }

  private static void quote(StringBuilder s, String text) {
    s.append('"');
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '"': s.append("\\\""); break;
        case '\\': s.append("\\\\"); break;
        case '\n': s.append("\\n"); break;
        case '\r': s.append("\\r"); break;
        case '\t': s.append("\\t"); break;
        default:
          if (c < 0x20) {
            s.append(String.format("\\u%04x", (int) c));
          } else {
            s.append(c);
          }
      }
    }
    s.append('"');
  }

  /** Forwards to the original stream, and splits the bytes into the event stream by line. */
  private final class Tee extends OutputStream {

    private final PrintStream to;
    private final String destination;
    private final ByteArrayOutputStream line = new ByteArrayOutputStream();

    Tee(PrintStream to, String destination) {
      this.to = to;
      this.destination = destination;
    }

    @Override
    public synchronized void write(int b) {
      // The original stream is written first, so the console output does not depend on the socket.
      to.write(b);
      line.write(b);
      if (b == '\n') {
        flushLine();
      }
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) {
      for (int i = off; i < off + len; i++) {
        write(b[i]);
      }
    }

    @Override
    public synchronized void flush() {
      to.flush();
      flushLine();
    }

    private void flushLine() {
      // Read the volatile once, so one line is attributed to one consistent test id.
      String test = current;
      // Discard unconditionally: only lines from inside a test section
      // should ever reach the stream.
      if (line.size() == 0) {
        return;
      }
      // Decoding the whole buffered line at once keeps multi-byte UTF-8 characters intact when a
      // line ends in a newline.
      String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
      line.reset();
      if (test == null) {
        return; // engine/framework chatter outside a test: visible in the console report only
      }
      Map<String, Object> e = new LinkedHashMap<>();
      e.put("event", "output");
      e.put("kind", "test");
      e.put("id", test);
      e.put("destination", destination);
      e.put("text", text);
      send(e);
    }
  }
}
