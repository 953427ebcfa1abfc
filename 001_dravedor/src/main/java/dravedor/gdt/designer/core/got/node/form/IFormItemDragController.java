/*
 * Drag callback variant for form items, adding a hook for dragged data source field groups.
 */
package dravedor.gdt.designer.core.got.node.form;

import dravedor.gdt.designer.core.got.node.NodeGOT;

import org.dom4j.Element;

public interface IFormItemDragController extends IDragController {
    void doAccpDragNewAfterForFormDataSourceFieldGroup(Element src, NodeGOT node);
}
