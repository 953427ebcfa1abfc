/*
 * Holds the display options of a layer view: which kinds of difference to show (added, same,
 * different, deleted, conflicts, promotions and Java promotions), the display scope, and a list of
 * solutions. By default only added, different and deleted items are shown, and the scope is All.
 * isFilterSolution reports whether a solution id is in that list.
 */
package dravedor.gdt.designer.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 层视图配置
 *
 */
public class LayerChainConfig {

	/**
	 * A view shows everything, only the pedestal, or only solutions; Solution is the scope under
	 * which the solutions list is meant to be filled.
	 */
	public static enum DisplayScope {
		All, Pedestal, Solution
	}

	private boolean showConflict = false;
	private boolean showPromote = false;

	private boolean showJavaPromote = false;
	private boolean showAdd = true; // 新增内容
	private boolean showSame = false;// 相同项
	private boolean showDif = true;// 不同项
	private boolean showDelete = true; // 删除内容

	private DisplayScope displayScope = DisplayScope.All;

	/**
	 * 方案，如果展示范围是解决方案的话，该项集合需要创建一个
	 */
	private List<SolutionLayerInfo> solutions = new ArrayList<SolutionLayerInfo>();

	public boolean isShowJavaPromote() {
		return showJavaPromote;
	}

	public void setShowJavaPromote(boolean showJavaPromote) {
		this.showJavaPromote = showJavaPromote;
	}

	public boolean isShowConflict() {
		return showConflict;
	}

	public void setShowConflict(boolean showConflict) {
		this.showConflict = showConflict;
	}

	public boolean isShowPromote() {
		return showPromote;
	}

	public void setShowPromote(boolean showPromote) {
		this.showPromote = showPromote;
	}

	public boolean isShowAdd() {
		return showAdd;
	}

	public void setShowAdd(boolean showAdd) {
		this.showAdd = showAdd;
	}

	public boolean isShowSame() {
		return showSame;
	}

	public void setShowSame(boolean showSame) {
		this.showSame = showSame;
	}

	public boolean isShowDif() {
		return showDif;
	}

	public void setShowDif(boolean showDif) {
		this.showDif = showDif;
	}

	public boolean isShowDelete() {
		return showDelete;
	}

	public void setShowDelete(boolean showDelete) {
		this.showDelete = showDelete;
	}

	public DisplayScope getDisplayScope() {
		return displayScope;
	}

	public void setDisplayScope(DisplayScope displayScope) {
		this.displayScope = displayScope;
	}

	public List<SolutionLayerInfo> getSolutions() {
		return solutions;
	}

	public void setSolutions(List<SolutionLayerInfo> solutions) {
		this.solutions = solutions;
	}

	public boolean isFilterSolution(String solutionId) {
		// Returns true when any entry's solution id equals the given id; an empty list always
		// gives false.
		return solutions.stream().filter(s -> s.getSolutionId().equals(solutionId)).findFirst().isPresent();
	}

}
