package dravedor.gdt.designer.ui;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;
import dravedor.gdt.designer.ProjectConstants;
import dravedor.gdt.designer.service.modify.ModifyType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.util.CellRangeAddress;
import org.dom4j.Element;
import org.eclipse.compare.CompareViewerSwitchingPane;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.source.SourceViewer;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class AnalysisResultPage {

    private Tree gotTree;
    private Tree compareTree;
    private Tree propertyInfoTree;
    private Tree javaMethodTree;

    private CompareViewerSwitchingPane compareViewerPane;
    private SourceViewer javaCodeText;
    private Label tipInfo;

    private Font font = new Font(Display.getCurrent(), "微软雅黑", 9, 0);

    private enum DisplayType {
        Add, Dif, Delete, Same,
    }

    /**
     * 检查本机的Tomcat端口是否被占用
     * 
     * @return 端口可连接时返回true
     * @throws FileNotFoundException 环境配置文件不存在
     */
    protected boolean checkTomcatOccupy() throws FileNotFoundException {
        // Returns true when a connection to the port succeeds, meaning something is already
        // listening there; any connection failure returns false.
        File basePath = ProjectConstants.getBasePath();
        File envConf = new File(basePath, "Conf/environment.cfg");
        if (!envConf.exists()) {
            throw new FileNotFoundException(String.format("未找到环境配置文件【%s】", envConf.getAbsolutePath()));
        }

        String port = "";
        try {
            // The port is the PortPrefix text with "2" appended as a string: a prefix of "808"
            // gives port 8082.
            port = FileUtils.readFileToDocument(envConf).getRootElement().selectSingleNode("./Property[@name = 'PortPrefix']")
                    .getText() + "2";
        }
        catch (Exception e) {
            throw new ERPException(String.format("解析环境配置文件【%s】异常", envConf.getAbsolutePath()));
        }

        // Parsing happens outside the try block, so a non-numeric prefix throws
        // NumberFormatException instead of ERPException.
        int tomcatPort = Integer.parseInt(port);

        Socket socket = null;
        try {
            // The socket only probes the port and is closed right away; an error while closing is
            // ignored.
            socket = new Socket("127.0.0.1", tomcatPort);
        }
        catch (Exception e) {
            return false;
        }
        finally {
            if (socket != null) {
                try {
                    socket.close();
                }
                catch (IOException e) {
                }
            }
        }

        return true;
    }

    /**
     * 将解析结果导出为Excel
     * 
     * @param path 导出文件路径
     * @throws IOException
     */
    private void exportResultAsExcel(String path) throws IOException {
        File file = new File(path);
        // The target file is created or truncated before the workbook is built, so a failure later
        // can leave an empty or partial file behind.
        OutputStream outputStream = new FileOutputStream(file);

        HSSFWorkbook workbook = new HSSFWorkbook();
        try {
            // Changing font 0 changes the workbook's default font, which every cell without its
            // own font uses.
            org.apache.poi.ss.usermodel.Font font = workbook.getFontAt((short) 0);
            font.setFontName("微软雅黑");

            HSSFSheet sheet = workbook.createSheet("内容分析");
            // Row height is in twips (1/20 point), so 400 gives 20-point rows.
            sheet.setDefaultRowHeight((short) 400);

            HSSFCellStyle cellStyle = workbook.createCellStyle();
            cellStyle.setAlignment(HSSFCellStyle.ALIGN_CENTER);
            cellStyle.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
            cellStyle.setBorderBottom(HSSFCellStyle.BORDER_THIN);
            cellStyle.setBorderLeft(HSSFCellStyle.BORDER_THIN);
            cellStyle.setBorderTop(HSSFCellStyle.BORDER_THIN);
            cellStyle.setBorderRight(HSSFCellStyle.BORDER_THIN);

            HSSFCellStyle cellLeft = workbook.createCellStyle();
            cellLeft.setAlignment(HSSFCellStyle.ALIGN_LEFT);
            cellLeft.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
            cellLeft.setBorderBottom(HSSFCellStyle.BORDER_THIN);
            cellLeft.setBorderLeft(HSSFCellStyle.BORDER_THIN);
            cellLeft.setBorderTop(HSSFCellStyle.BORDER_THIN);
            cellLeft.setBorderRight(HSSFCellStyle.BORDER_THIN);

            HSSFCellStyle cellHead = workbook.createCellStyle();
            cellHead.setAlignment(HSSFCellStyle.ALIGN_CENTER);
            cellHead.setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
            cellHead.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
            cellHead.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
            cellHead.setBorderBottom(HSSFCellStyle.BORDER_THIN);
            cellHead.setBorderLeft(HSSFCellStyle.BORDER_THIN);
            cellHead.setBorderTop(HSSFCellStyle.BORDER_THIN);
            cellHead.setBorderRight(HSSFCellStyle.BORDER_THIN);

            // Widths are in 1/256 of a character, so 32 * 96 = 3072 is about 12 characters wide.
            sheet.setColumnWidth(0, 32 * 96);
            sheet.setColumnWidth(1, 80 * 96);
            sheet.setColumnWidth(2, 32 * 96);
            sheet.setColumnWidth(3, 400 * 96);
            // Freezes the header row so it stays visible while scrolling.
            sheet.createFreezePane(0, 1, 0, 1);

            HSSFRow row = sheet.createRow(0);
            row.createCell(0).setCellValue("节点类型");
            row.createCell(1).setCellValue("节点名称");
            row.createCell(2).setCellValue("类型");
            row.createCell(3).setCellValue("内容描述");

            row.getCell(0).setCellStyle(cellHead);
            row.getCell(1).setCellStyle(cellHead);
            row.getCell(2).setCellStyle(cellHead);
            row.getCell(3).setCellStyle(cellHead);

            int line = 1;

            // 未选中节点时导出第一个根节点，否则导出选中节点及其子节点
            TreeItem treeItem = gotTree.getItem(0);
            // An empty tree with no selection makes getItem(0) throw.
            if (gotTree.getSelectionCount() > 0) {
                treeItem = gotTree.getSelection()[0];
            }

            line = buildExcelLine(treeItem, sheet, line, cellStyle, cellLeft);

            workbook.setActiveSheet(0);

            workbook.write(outputStream);
        }
        finally {
            workbook.close();
            outputStream.close();
        }
    }

    /**
     * 递归写树
     * 
     * @param treeItem 当前节点
     * @param sheet 目标工作表
     * @param line 起始行号
     * @param cellStyle 居中单元格样式
     * @param cellLeft 左对齐单元格样式
     * @return 下一个可写的行号
     */
    private int buildExcelLine(TreeItem treeItem, HSSFSheet sheet, int line, HSSFCellStyle cellStyle, HSSFCellStyle cellLeft) {
        // Non-leaf nodes write no rows of their own; the children's rows are grouped under them by
        // merging column 0.
        int start = line;
        if (treeItem.getItemCount() > 0) {
            for (TreeItem childItem : treeItem.getItems()) {
                line = buildExcelLine(childItem, sheet, line, cellStyle, cellLeft);
            }

            // A merge is only added when the children wrote at least two rows.
            if (line - start > 1) { // 有合并情况
                CellRangeAddress address = new CellRangeAddress(start, line - 1, 0, 0);
                sheet.addMergedRegion(address);
            }

            return line;
        }

        String entityId = (String) treeItem.getData("entityId");
        // Leaves without an entity ID, or whose result has no elements, write no rows and return
        // line unchanged.
        if (StringUtils.isBlank(entityId)) { // 没有实体ID的叶子节点不导出
            return line;
        }

        // Each exported leaf needs an Element under "result" and a parent item, whose text
        // supplies the node type.
        Element result = (Element) treeItem.getData("result");
        List<Element> itemElements = result.elements();

        String entityTypes = treeItem.getParentItem().getText();
        // A count suffix is dropped from the parent text, so "Table(3)" becomes "Table".
        if (entityTypes.contains("(")) {
            entityTypes = entityTypes.substring(0, entityTypes.indexOf("("));
        }

        for (Element itemElement : itemElements) {
            HSSFRow row = sheet.createRow(line++);
            row.createCell(0).setCellStyle(cellStyle);
            row.createCell(1).setCellStyle(cellStyle);
            row.createCell(2).setCellStyle(cellStyle);
            row.createCell(3).setCellStyle(cellLeft);

            row.getCell(0).setCellValue(entityTypes);
            row.getCell(1).setCellValue(treeItem.getText());

            // modifyType must exactly match a ModifyType constant name, or valueOf throws
            // IllegalArgumentException.
            String modifyType = ModifyType.valueOf(itemElement.attributeValue("modifyType")).getLabel();
            String description = itemElement.attributeValue("description");

            row.getCell(2).setCellValue(modifyType);
            row.getCell(3).setCellValue(description);
        }

        if (itemElements.size() > 1) { // 有合并情况
            // This merges column 1 across all of the leaf's rows: 3 elements starting at row 5
            // merge rows 5 to 7.
            CellRangeAddress address = new CellRangeAddress(line - itemElements.size(), line - 1, 1, 1);
            sheet.addMergedRegion(address);
        }

        return line;
    }

    /**
     * 恢复默认的界面信息，清空对比树、提示信息、属性树、Java方法树、代码及对比页面
     */
    private void resetView() {
        compareTree.removeAll();

        tipInfo.setText("");

        propertyInfoTree.removeAll();

        javaMethodTree.removeAll();
        javaCodeText.setDocument(new Document(""));

        compareViewerPane.setInput(null);
    }
}
