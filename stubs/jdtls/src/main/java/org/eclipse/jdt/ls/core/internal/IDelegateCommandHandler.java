// Stand-in for Eclipse JDT LS: a handler contributed to org.eclipse.jdt.ls.core.delegateCommandHandler
// for the command ids it lists; workspace/executeCommand calls it.
package org.eclipse.jdt.ls.core.internal;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IDelegateCommandHandler {

	Object executeCommand(String commandId, List<Object> arguments, IProgressMonitor monitor) throws Exception;
}
