/*
 * Contract for a check that takes one GOT node and returns its messages as strings.
 */
package dravedor.gdt.designer.core.got.validate;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;

import dravedor.gdt.designer.service.node.GOTNode;

import java.util.List;

public interface IValidator {
	
	List<String> validateResolver(GOTNode item) throws NavException, VTDException;
	
}
