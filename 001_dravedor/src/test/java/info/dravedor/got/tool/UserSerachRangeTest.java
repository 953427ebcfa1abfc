/*
 * Opens the user search range dialog for the prefix "demo.crm." and layer "5", types 900 into it,
 * presses its search control and collects the rows of the search form it opens, as "type=number".
 * The outer asyncExec runs once open() spins the event loop, and the inner one is queued before
 * the press so that it runs on a later pass.
 */
package info.dravedor.got.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;

import dravedor.designer.core.DesignerServer;
import dravedor.gdt.designer.SampleInstallation;

class UserSerachRangeTest {

	@Test
	void listsTheHighestUsedNumberPerTypeOfTheSolutionLayerInTheRange() {
		DesignerServer.prepareStart(SampleInstallation.basePath());
		Display display = Display.getDefault();
		// app is the 5th layer of the chain; the ids of its entities are demo.crm.<type>5<number>
		UserSerachRange range = new UserSerachRange(new Shell(display), SWT.DIALOG_TRIM, "demo.crm.", "5");
		List<String> rows = new ArrayList<>();
		display.asyncExec(() -> {
			((Text) range.shell.getChildren()[3]).setText("900");
			display.asyncExec(() -> {
				for (TableItem item : range.serachForm.resultTable.getItems()) {
					rows.add(item.getText(0) + "=" + item.getText(1));
				}
				// Closing the form's shell lets open() return to the assertion.
				range.serachForm.shell.close();
			});
			range.shell.getChildren()[4].notifyListeners(SWT.Selection, new Event());
		});
		range.open();
		// The expected list follows the table's row order.
		assertEquals(Arrays.asList("Enum=1", "DataType=0", "Table=1", "Form=1", "MenuItem=1", "Menu=1", "Report=0", "Class=0"),
				rows);
	}
}
