// Stand-in for java-debug's jdtls plugin (com.microsoft.java.debug.plugin): the providers java-debug's core
// (com.microsoft.java.debug.core) runs a debug session with. The JDK's JDI connects to the debuggee; sources are
// looked up in the workspace; evaluation covers method calls (variable details), not expressions; hot code
// replace and completions are not offered.
package com.microsoft.java.debug.plugin.internal;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import com.microsoft.java.debug.core.IEvaluatableBreakpoint;
import com.microsoft.java.debug.core.adapter.HotCodeReplaceEvent;
import com.microsoft.java.debug.core.adapter.ICompletionsProvider;
import com.microsoft.java.debug.core.adapter.IEvaluationProvider;
import com.microsoft.java.debug.core.adapter.IHotCodeReplaceProvider;
import com.microsoft.java.debug.core.adapter.IProviderContext;
import com.microsoft.java.debug.core.adapter.ISourceLookUpProvider;
import com.microsoft.java.debug.core.adapter.IVirtualMachineManagerProvider;
import com.microsoft.java.debug.core.adapter.ProviderContext;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public final class JdtProviderContextFactory {

	private JdtProviderContextFactory() {
	}

	/** A fresh set of providers, for one debug session. */
	public static IProviderContext createProviderContext() {
		IProviderContext context = new ProviderContext();
		context.registerProvider(IVirtualMachineManagerProvider.class,
				(IVirtualMachineManagerProvider) Bootstrap::virtualMachineManager);
		context.registerProvider(ISourceLookUpProvider.class, new JdtSourceLookUpProvider());
		context.registerProvider(IEvaluationProvider.class, new Evaluation());
		context.registerProvider(IHotCodeReplaceProvider.class, new NoHotCodeReplace());
		context.registerProvider(ICompletionsProvider.class,
				(ICompletionsProvider) (frame, text, line, column) -> List.of());
		return context;
	}

	/** Invokes methods in the debuggee; expressions are not compiled, so their evaluation fails. */
	static final class Evaluation implements IEvaluationProvider {

		private final Set<ThreadReference> busy = ConcurrentHashMap.newKeySet();

		@Override
		public boolean isInEvaluation(ThreadReference thread) {
			return busy.contains(thread);
		}

		@Override
		public CompletableFuture<Value> evaluate(String expression, ThreadReference thread, int depth) {
			return unsupported(expression);
		}

		@Override
		public CompletableFuture<Value> evaluate(String expression, ObjectReference thisContext, ThreadReference thread) {
			return unsupported(expression);
		}

		@Override
		public CompletableFuture<Value> evaluateForBreakpoint(IEvaluatableBreakpoint breakpoint, ThreadReference thread) {
			// A conditional breakpoint or logpoint gets a failed future here, so its condition or
			// message is never evaluated, while java-debug's plugin compiles and evaluates it in
			// the debuggee.
			return unsupported(breakpoint.getCondition() != null ? breakpoint.getCondition() : breakpoint.getLogMessage());
		}

		@Override
		public CompletableFuture<Value> invokeMethod(ObjectReference object, String name, String signature,
				Value[] args, ThreadReference thread, boolean invokeSuper) {
			return CompletableFuture.supplyAsync(() -> {
				List<Method> methods = object.referenceType().methodsByName(name, signature);
				if (methods.isEmpty()) {
					throw new IllegalArgumentException("no method " + name + signature + " in " + object.referenceType().name());
				}
				busy.add(thread);
				try {
					return object.invokeMethod(thread, methods.get(0), args == null ? List.of() : Arrays.asList(args),
							ObjectReference.INVOKE_SINGLE_THREADED | (invokeSuper ? ObjectReference.INVOKE_NONVIRTUAL : 0));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				} finally {
					busy.remove(thread);
				}
			});
		}

		@Override
		public void clearState(ThreadReference thread) {
			busy.remove(thread);
		}

		private static CompletableFuture<Value> unsupported(String expression) {
			return CompletableFuture.failedFuture(new UnsupportedOperationException(
					"Expression evaluation is not available here: " + expression));
		}
	}

	/** Hot code replace is not offered: asking for it fails and no event is ever published. */
	static final class NoHotCodeReplace implements IHotCodeReplaceProvider {

		private final PublishSubject<HotCodeReplaceEvent> events = PublishSubject.create();

		@Override
		public void onClassRedefined(Consumer<List<String>> consumer) {
		}

		@Override
		public CompletableFuture<List<String>> redefineClasses() {
			return CompletableFuture.failedFuture(new UnsupportedOperationException("Hot code replace is not available here"));
		}

		@Override
		public Observable<HotCodeReplaceEvent> getEventHub() {
			return events;
		}

		@Override
		public void close() {
			events.onComplete();
		}
	}
}
