/*
 * Callback for filling a newly created node from the element dragged onto it.
 */
package dravedor.gdt.designer.core.got.node.form;

import dravedor.gdt.designer.core.got.node.NodeGOT;

import org.dom4j.Element;

public interface IDragController {
    /**
     * 完成新增后根据源节点补充必需的信息
     **/
    void doAccpDragNewAfter(Element sourceNode, NodeGOT target);
}
