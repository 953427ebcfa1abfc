/*
 * Holds one reference slot for each kind of designer node, from collection types such as Tables
 * down to leaf items such as TableIndexItem. Every member is a private field with a plain getter
 * and setter, and no method reads one field to compute another. Nothing here checks that the
 * stored nodes belong together, so a caller fills the slots it needs in any order and later reads
 * them back. Slots that are never set stay null. Setting a parent slot leaves its child slots as
 * they were, so a caller that switches to another parent must overwrite or clear the children
 * itself.
 */
package dravedor.gdt.designer.core.got.node;

import dravedor.gdt.designer.core.got.node.classes.Class2;
import dravedor.gdt.designer.core.got.node.datatype.DataType;
import dravedor.gdt.designer.core.got.node.datatype.DataTypeArray;
import dravedor.gdt.designer.core.got.node.datatype.DataTypeArrayItem;
import dravedor.gdt.designer.core.got.node.datatype.DataTypeRelation;
import dravedor.gdt.designer.core.got.node.datatype.DataTypeRelationItem;
import dravedor.gdt.designer.core.got.node.form.Form;
import dravedor.gdt.designer.core.got.node.form.FormDataSource;
import dravedor.gdt.designer.core.got.node.form.FormDataSourceField;
import dravedor.gdt.designer.core.got.node.form.FormDataSourceFieldGroup;
import dravedor.gdt.designer.core.got.node.form.FormDataSourceFieldGroups;
import dravedor.gdt.designer.core.got.node.form.FormDataSourceFields;
import dravedor.gdt.designer.core.got.node.form.FormDataSourceRelation;
import dravedor.gdt.designer.core.got.node.form.FormDataSourceRelationItem;
import dravedor.gdt.designer.core.got.node.form.FormDataSources;
import dravedor.gdt.designer.core.got.node.form.FormDesign;
import dravedor.gdt.designer.core.got.node.form.FormItem;
import dravedor.gdt.designer.core.got.node.gotenum.EnumItem;
import dravedor.gdt.designer.core.got.node.map.Map;
import dravedor.gdt.designer.core.got.node.map.MapField;
import dravedor.gdt.designer.core.got.node.map.MapFields;
import dravedor.gdt.designer.core.got.node.map.MapRelation;
import dravedor.gdt.designer.core.got.node.map.MapRelationItem;
import dravedor.gdt.designer.core.got.node.map.MapRelations;
import dravedor.gdt.designer.core.got.node.menu.Menu;
import dravedor.gdt.designer.core.got.node.menu.MenuRefMenu;
import dravedor.gdt.designer.core.got.node.menu.MenuRefMenuItem;
import dravedor.gdt.designer.core.got.node.menu.MenuSeperator;
import dravedor.gdt.designer.core.got.node.menu.MenuSub;
import dravedor.gdt.designer.core.got.node.menuitem.MenuItem;
import dravedor.gdt.designer.core.got.node.query.Query;
import dravedor.gdt.designer.core.got.node.query.QueryAggregation;
import dravedor.gdt.designer.core.got.node.query.QueryAggregations;
import dravedor.gdt.designer.core.got.node.query.QueryField;
import dravedor.gdt.designer.core.got.node.query.QueryFields;
import dravedor.gdt.designer.core.got.node.query.QueryGroupBy;
import dravedor.gdt.designer.core.got.node.query.QueryGroupByItem;
import dravedor.gdt.designer.core.got.node.query.QueryJoins;
import dravedor.gdt.designer.core.got.node.query.QueryOrderBy;
import dravedor.gdt.designer.core.got.node.query.QueryOrderByItem;
import dravedor.gdt.designer.core.got.node.query.QueryRelation;
import dravedor.gdt.designer.core.got.node.query.QueryRelationItem;
import dravedor.gdt.designer.core.got.node.query.QueryTable;
import dravedor.gdt.designer.core.got.node.query.QueryWhere;
import dravedor.gdt.designer.core.got.node.query.QueryWhereItem;
import dravedor.gdt.designer.core.got.node.report.Report;
import dravedor.gdt.designer.core.got.node.report.ReportField;
import dravedor.gdt.designer.core.got.node.report.ReportFields;
import dravedor.gdt.designer.core.got.node.report.ReportQueries;
import dravedor.gdt.designer.core.got.node.report.ReportQuery;
import dravedor.gdt.designer.core.got.node.table.Table;
import dravedor.gdt.designer.core.got.node.table.TableField;
import dravedor.gdt.designer.core.got.node.table.TableFieldGroup;
import dravedor.gdt.designer.core.got.node.table.TableFieldGroupItem;
import dravedor.gdt.designer.core.got.node.table.TableFieldGroups;
import dravedor.gdt.designer.core.got.node.table.TableFields;
import dravedor.gdt.designer.core.got.node.table.TableIndex;
import dravedor.gdt.designer.core.got.node.table.TableIndexItem;
import dravedor.gdt.designer.core.got.node.table.TableIndexes;
import dravedor.gdt.designer.core.got.node.table.TableRelation;
import dravedor.gdt.designer.core.got.node.table.TableRelationItem;
import dravedor.gdt.designer.core.got.node.table.TableRelations;

/**
 * Has only the implicit no-argument constructor, so a new instance starts with every slot null.
 */
public class NodeReflection {
	
	 /**
	  * Stands apart from the per-kind groups below: no other slot refers to it, and it stays null
	  * until setDataDictionary is called.
	  */
	 private DataDictionary dataDictionary;
	
	 /**
	  * Enum group: enums is the collection, enum_ the single enum and enumItem one of its entries,
	  * and no link is kept between the three.
	  */
	 private Enums enums;
	
	/**
	 * Typed with a wildcard, so any parameterization can be stored, and the getter hands it back
	 * as Enum<?>.
	 */
	private Enum<?> enum_;
	private EnumItem enumItem;
	
	/**
	 * Data type group: a collection and one data type, then for that data type a relation with one
	 * relation item and an array with one array item; the relation slots and the array slots are
	 * independent of each other.
	 */
	private DataTypes datatypes;
	private DataType datatype;
	private DataTypeRelation datatypeRelation;
	private DataTypeRelationItem datatypeRelationItem;
	private DataTypeArray datatypeArray;
	private DataTypeArrayItem datatypeArrayItem;
	
	/**
	 * Table group, the deepest here: the table, then four child collections (fields, indexes,
	 * relations, field groups), each with a single-item slot, and index, relation and field group
	 * each with one further item slot.
	 */
	private Tables tables;
	private Table table;
	private TableFields tablefields;
	private TableField tablefield;
	private TableIndexes tableindexes;
	private TableIndex tableindex;
	private TableIndexItem tableindexitem;
	private TableRelations tablerelations;
	private TableRelation tablerelation;
	private TableRelationItem tablerelationitem;
	private TableFieldGroups tablefieldgroups;
	private TableFieldGroup tablefieldgroup;
	private TableFieldGroupItem tablefieldgroupitem;

	
	/**
	 * Map group, shaped like the table's field and relation slots: fields with one field, and
	 * relations with one relation and one relation item.
	 */
	private Maps maps;
	private Map map;
	private MapFields mapfields;
	private MapField mapfield;
	private MapRelations maprelations;
	private MapRelation maprelation;
	private MapRelationItem maprelationitem;

	
	/**
	 * Menu group: besides the collection and the menu itself it holds one slot each of
	 * MenuRefMenu, MenuRefMenuItem, MenuSeperator and MenuSub, none of them a collection.
	 */
	private Menus menus;
	private Menu menu;
	private MenuRefMenu menurefmenu;
	private MenuRefMenuItem menurefmenuitem;
	private MenuSeperator menuseperator;
	private MenuSub menusub;
	
	/**
	 * Menu items form their own group, separate from the menu slots above; MenuItem comes from the
	 * menuitem package, not the menu package.
	 */
	private MenuItems menuitems;
	private MenuItem menuitem;
	
	/**
	 * Class group: _classes holds the collection and _class a single Class2 node; the accessors
	 * keep the leading underscore in their names.
	 */
	private Classes _classes;
	private Class2 _class;
	
	/**
	 * Query group: one query with a table slot, a relation with its item, and collection-plus-item
	 * pairs for fields, group by, order by, where and aggregations.
	 */
	private Queries queries;
	private Query query;
	private QueryTable querytable;
	private QueryRelation queryrelation;
	private QueryRelationItem queryrelationitem;
	private QueryFields queryfields;
	private QueryField queryfield;
	private QueryGroupBy querygroupby;
	private QueryGroupByItem querygroupbyitem;
	private QueryOrderBy queryorderby;
	private QueryOrderByItem queryorderbyitem;
	private QueryWhere querywhere;
	private QueryWhereItem querywhereitem;
	private QueryAggregations queryaggregations;
	private QueryAggregation queryaggregation;
	/**
	 * The only query slot with no matching single-item slot.
	 */
	private QueryJoins queryjoins;
	
	
	/**
	 * Form group: data sources, then one data source with its fields, field groups and one
	 * relation with its item, and beside them the design with one form item.
	 */
	private Forms forms;
	private Form form;
	private FormDataSources formdatasources;
	private FormDataSource formdatasource;
	private FormDataSourceFields formdatasourcefields;
	private FormDataSourceField formdatasourcefield;
	private FormDataSourceFieldGroups formdatasourcefieldgroups;
	private FormDataSourceFieldGroup formdatasourcefieldgroup;
	private FormDataSourceRelation formdatasourcerelation;
	private FormDataSourceRelationItem formdatasourcerelationitem;
	private FormDesign formdesign;
	private FormItem formitem;
	
	/**
	 * Report group: both plural slots are declared before their singular ones, an ordering that
	 * has no effect on the accessors.
	 */
	private Reports reports;
	private Report report;
	private ReportQueries reportqueries;
	private ReportFields reportfields;
	private ReportQuery reportquery;
	private ReportField reportfield;

	/**
	 * Returns the stored reference itself, or null when nothing has been set.
	 */
	public DataDictionary getDataDictionary() {
		return dataDictionary;
	}

	/**
	 * Stores the argument without a null check, so passing null clears the slot; every setter
	 * below behaves the same way.
	 */
	public void setDataDictionary(DataDictionary dataDictionary) {
		this.dataDictionary = dataDictionary;
	}

	public Enums getEnums() {
		return enums;
	}

	public void setEnums(Enums enums) {
		this.enums = enums;
	}

	public Enum<?> getEnum_() {
		return enum_;
	}

	public void setEnum_(Enum<?> enum_) {
		this.enum_ = enum_;
	}

	public EnumItem getEnumItem() {
		return enumItem;
	}

	/**
	 * Does not check that the item belongs to the enum held in enum_; keeping the two consistent
	 * is up to the caller.
	 */
	public void setEnumItem(EnumItem enumItem) {
		this.enumItem = enumItem;
	}
	
	public DataTypes getDatatypes() {
		return datatypes;
	}

	public void setDatatypes(DataTypes datatypes) {
		this.datatypes = datatypes;
	}

	public DataType getDatatype() {
		return datatype;
	}

	public void setDatatype(DataType datatype) {
		this.datatype = datatype;
	}

	public DataTypeRelation getDatatypeRelation() {
		return datatypeRelation;
	}

	/**
	 * Replacing the relation leaves datatypeRelationItem unchanged, so an item from the previous
	 * relation stays readable until setDatatypeRelationItem overwrites it.
	 */
	public void setDatatypeRelation(DataTypeRelation datatypeRelation) {
		this.datatypeRelation = datatypeRelation;
	}

	public DataTypeRelationItem getDatatypeRelationItem() {
		return datatypeRelationItem;
	}

	public void setDatatypeRelationItem(DataTypeRelationItem datatypeRelationItem) {
		this.datatypeRelationItem = datatypeRelationItem;
	}

	public DataTypeArray getDatatypeArray() {
		return datatypeArray;
	}

	public void setDatatypeArray(DataTypeArray datatypeArray) {
		this.datatypeArray = datatypeArray;
	}

	public DataTypeArrayItem getDatatypeArrayItem() {
		return datatypeArrayItem;
	}

	public void setDatatypeArrayItem(DataTypeArrayItem datatypeArrayItem) {
		this.datatypeArrayItem = datatypeArrayItem;
	}

	/**
	 * Returns a Tables, the Outer subclass in this package, so the result also carries Outer's
	 * sync and its fixed allowDcEnter and validateDelete answers.
	 */
	public Tables getTables() {
		return tables;
	}

	public void setTables(Tables tables) {
		this.tables = tables;
	}

	public Table getTable() {
		return table;
	}

	/**
	 * Changing the table leaves all eleven table child slots as they were; a caller moving to
	 * another table must set or null them itself if stale nodes from the previous table are not
	 * wanted.
	 */
	public void setTable(Table table) {
		this.table = table;
	}

	public TableFields getTablefields() {
		return tablefields;
	}

	public void setTablefields(TableFields tablefields) {
		this.tablefields = tablefields;
	}

	public TableField getTablefield() {
		return tablefield;
	}

	public void setTablefield(TableField tablefield) {
		this.tablefield = tablefield;
	}

	public TableIndexes getTableindexes() {
		return tableindexes;
	}

	public void setTableindexes(TableIndexes tableindexes) {
		this.tableindexes = tableindexes;
	}

	public TableIndex getTableindex() {
		return tableindex;
	}

	/**
	 * Leaves tableindexitem untouched: after setTableindexitem(x) on index a, a later
	 * setTableindex(b) still leaves getTableindexitem returning x from index a.
	 */
	public void setTableindex(TableIndex tableindex) {
		this.tableindex = tableindex;
	}

	public TableIndexItem getTableindexitem() {
		return tableindexitem;
	}

	public void setTableindexitem(TableIndexItem tableindexitem) {
		this.tableindexitem = tableindexitem;
	}

	public TableRelations getTablerelations() {
		return tablerelations;
	}

	public void setTablerelations(TableRelations tablerelations) {
		this.tablerelations = tablerelations;
	}

	public TableRelation getTablerelation() {
		return tablerelation;
	}

	public void setTablerelation(TableRelation tablerelation) {
		this.tablerelation = tablerelation;
	}

	public TableRelationItem getTablerelationitem() {
		return tablerelationitem;
	}

	public void setTablerelationitem(TableRelationItem tablerelationitem) {
		this.tablerelationitem = tablerelationitem;
	}

	public TableFieldGroups getTablefieldgroups() {
		return tablefieldgroups;
	}

	public void setTablefieldgroups(TableFieldGroups tablefieldgroups) {
		this.tablefieldgroups = tablefieldgroups;
	}

	public TableFieldGroup getTablefieldgroup() {
		return tablefieldgroup;
	}

	public void setTablefieldgroup(TableFieldGroup tablefieldgroup) {
		this.tablefieldgroup = tablefieldgroup;
	}

	public TableFieldGroupItem getTablefieldgroupitem() {
		return tablefieldgroupitem;
	}

	public void setTablefieldgroupitem(TableFieldGroupItem tablefieldgroupitem) {
		this.tablefieldgroupitem = tablefieldgroupitem;
	}

	public Maps getMaps() {
		return maps;
	}

	public void setMaps(Maps maps) {
		this.maps = maps;
	}

	public Map getMap() {
		return map;
	}

	/**
	 * Leaves the five map field and relation slots unchanged, so they may still hold nodes of an
	 * earlier map.
	 */
	public void setMap(Map map) {
		this.map = map;
	}

	public MapFields getMapfields() {
		return mapfields;
	}

	public void setMapfields(MapFields mapfields) {
		this.mapfields = mapfields;
	}

	public MapField getMapfield() {
		return mapfield;
	}

	public void setMapfield(MapField mapfield) {
		this.mapfield = mapfield;
	}

	public MapRelations getMaprelations() {
		return maprelations;
	}

	public void setMaprelations(MapRelations maprelations) {
		this.maprelations = maprelations;
	}

	public MapRelation getMaprelation() {
		return maprelation;
	}

	public void setMaprelation(MapRelation maprelation) {
		this.maprelation = maprelation;
	}

	public MapRelationItem getMaprelationitem() {
		return maprelationitem;
	}

	public void setMaprelationitem(MapRelationItem maprelationitem) {
		this.maprelationitem = maprelationitem;
	}

	public Menus getMenus() {
		return menus;
	}

	public void setMenus(Menus menus) {
		this.menus = menus;
	}

	public Menu getMenu() {
		return menu;
	}

	/**
	 * Does not touch the MenuRefMenu, MenuRefMenuItem, MenuSeperator or MenuSub slots.
	 */
	public void setMenu(Menu menu) {
		this.menu = menu;
	}

	public MenuRefMenu getMenurefmenu() {
		return menurefmenu;
	}

	public void setMenurefmenu(MenuRefMenu menurefmenu) {
		this.menurefmenu = menurefmenu;
	}

	public MenuRefMenuItem getMenurefmenuitem() {
		return menurefmenuitem;
	}

	public void setMenurefmenuitem(MenuRefMenuItem menurefmenuitem) {
		this.menurefmenuitem = menurefmenuitem;
	}

	public MenuSeperator getMenuseperator() {
		return menuseperator;
	}

	public void setMenuseperator(MenuSeperator menuseperator) {
		this.menuseperator = menuseperator;
	}

	public MenuSub getMenusub() {
		return menusub;
	}

	public void setMenusub(MenuSub menusub) {
		this.menusub = menusub;
	}

	public MenuItems getMenuitems() {
		return menuitems;
	}

	public void setMenuitems(MenuItems menuitems) {
		this.menuitems = menuitems;
	}

	public MenuItem getMenuitem() {
		return menuitem;
	}

	/**
	 * Independent of menuitems; the item stored here need not be one of that collection.
	 */
	public void setMenuitem(MenuItem menuitem) {
		this.menuitem = menuitem;
	}

	public Classes get_classes() {
		return _classes;
	}

	public void set_classes(Classes _classes) {
		this._classes = _classes;
	}

	/**
	 * Returns the Class2 node stored through set_class; nothing links this value to the one held
	 * by _classes.
	 */
	public Class2 get_class() {
		return _class;
	}

	public void set_class(Class2 _class) {
		this._class = _class;
	}

	/**
	 * Queries is another Outer subclass in this package, so the returned node has the same
	 * inherited sync behavior as Tables.
	 */
	public Queries getQueries() {
		return queries;
	}

	public void setQueries(Queries queries) {
		this.queries = queries;
	}

	public Query getQuery() {
		return query;
	}

	/**
	 * Leaves all fourteen query child slots, including queryjoins, as they were.
	 */
	public void setQuery(Query query) {
		this.query = query;
	}

	public QueryTable getQuerytable() {
		return querytable;
	}

	public void setQuerytable(QueryTable querytable) {
		this.querytable = querytable;
	}

	public QueryRelation getQueryrelation() {
		return queryrelation;
	}

	public void setQueryrelation(QueryRelation queryrelation) {
		this.queryrelation = queryrelation;
	}

	public QueryRelationItem getQueryrelationitem() {
		return queryrelationitem;
	}

	public void setQueryrelationitem(QueryRelationItem queryrelationitem) {
		this.queryrelationitem = queryrelationitem;
	}

	public QueryFields getQueryfields() {
		return queryfields;
	}

	public void setQueryfields(QueryFields queryfields) {
		this.queryfields = queryfields;
	}

	public QueryField getQueryfield() {
		return queryfield;
	}

	public void setQueryfield(QueryField queryfield) {
		this.queryfield = queryfield;
	}

	public QueryGroupBy getQuerygroupby() {
		return querygroupby;
	}

	public void setQuerygroupby(QueryGroupBy querygroupby) {
		this.querygroupby = querygroupby;
	}

	public QueryGroupByItem getQuerygroupbyitem() {
		return querygroupbyitem;
	}

	public void setQuerygroupbyitem(QueryGroupByItem querygroupbyitem) {
		this.querygroupbyitem = querygroupbyitem;
	}

	public QueryOrderBy getQueryorderby() {
		return queryorderby;
	}

	public void setQueryorderby(QueryOrderBy queryorderby) {
		this.queryorderby = queryorderby;
	}

	public QueryOrderByItem getQueryorderbyitem() {
		return queryorderbyitem;
	}

	public void setQueryorderbyitem(QueryOrderByItem queryorderbyitem) {
		this.queryorderbyitem = queryorderbyitem;
	}

	public QueryWhere getQuerywhere() {
		return querywhere;
	}

	public void setQuerywhere(QueryWhere querywhere) {
		this.querywhere = querywhere;
	}

	public QueryWhereItem getQuerywhereitem() {
		return querywhereitem;
	}

	public void setQuerywhereitem(QueryWhereItem querywhereitem) {
		this.querywhereitem = querywhereitem;
	}

	public QueryAggregations getQueryaggregations() {
		return queryaggregations;
	}

	public void setQueryaggregations(QueryAggregations queryaggregations) {
		this.queryaggregations = queryaggregations;
	}

	public QueryAggregation getQueryaggregation() {
		return queryaggregation;
	}

	public void setQueryaggregation(QueryAggregation queryaggregation) {
		this.queryaggregation = queryaggregation;
	}

	/**
	 * Only this accessor pair in the query group has no singular counterpart.
	 */
	public QueryJoins getQueryjoins() {
		return queryjoins;
	}

	public void setQueryjoins(QueryJoins queryjoins) {
		this.queryjoins = queryjoins;
	}

	public Forms getForms() {
		return forms;
	}

	public void setForms(Forms forms) {
		this.forms = forms;
	}

	public Form getForm() {
		return form;
	}

	/**
	 * Leaves the ten data source and design slots unchanged.
	 */
	public void setForm(Form form) {
		this.form = form;
	}

	public FormDataSources getFormdatasources() {
		return formdatasources;
	}

	public void setFormdatasources(FormDataSources formdatasources) {
		this.formdatasources = formdatasources;
	}

	public FormDataSource getFormdatasource() {
		return formdatasource;
	}

	/**
	 * Does not reset the field, field group or relation slots set for a previous data source.
	 */
	public void setFormdatasource(FormDataSource formdatasource) {
		this.formdatasource = formdatasource;
	}

	public FormDataSourceFields getFormdatasourcefields() {
		return formdatasourcefields;
	}

	public void setFormdatasourcefields(FormDataSourceFields formdatasourcefields) {
		this.formdatasourcefields = formdatasourcefields;
	}

	public FormDataSourceField getFormdatasourcefield() {
		return formdatasourcefield;
	}

	public void setFormdatasourcefield(FormDataSourceField formdatasourcefield) {
		this.formdatasourcefield = formdatasourcefield;
	}

	public FormDataSourceFieldGroups getFormdatasourcefieldgroups() {
		return formdatasourcefieldgroups;
	}

	public void setFormdatasourcefieldgroups(
			FormDataSourceFieldGroups formdatasourcefieldgroups) {
		this.formdatasourcefieldgroups = formdatasourcefieldgroups;
	}

	public FormDataSourceFieldGroup getFormdatasourcefieldgroup() {
		return formdatasourcefieldgroup;
	}

	public void setFormdatasourcefieldgroup(
			FormDataSourceFieldGroup formdatasourcefieldgroup) {
		this.formdatasourcefieldgroup = formdatasourcefieldgroup;
	}

	public FormDataSourceRelation getFormdatasourcerelation() {
		return formdatasourcerelation;
	}

	public void setFormdatasourcerelation(
			FormDataSourceRelation formdatasourcerelation) {
		this.formdatasourcerelation = formdatasourcerelation;
	}

	public FormDataSourceRelationItem getFormdatasourcerelationitem() {
		return formdatasourcerelationitem;
	}

	public void setFormdatasourcerelationitem(
			FormDataSourceRelationItem formdatasourcerelationitem) {
		this.formdatasourcerelationitem = formdatasourcerelationitem;
	}

	public FormDesign getFormdesign() {
		return formdesign;
	}

	/**
	 * formitem is kept in a separate slot and is not cleared here.
	 */
	public void setFormdesign(FormDesign formdesign) {
		this.formdesign = formdesign;
	}

	public FormItem getFormitem() {
		return formitem;
	}

	public void setFormitem(FormItem formitem) {
		this.formitem = formitem;
	}

	/**
	 * Reports is also an Outer subclass in this package, with no members of its own.
	 */
	public Reports getReports() {
		return reports;
	}

	public void setReports(Reports reports) {
		this.reports = reports;
	}

	public Report getReport() {
		return report;
	}

	/**
	 * Leaves reportqueries, reportfields, reportquery and reportfield unchanged.
	 */
	public void setReport(Report report) {
		this.report = report;
	}

	public ReportQueries getReportqueries() {
		return reportqueries;
	}

	public void setReportqueries(ReportQueries reportqueries) {
		this.reportqueries = reportqueries;
	}

	public ReportFields getReportfields() {
		return reportfields;
	}

	public void setReportfields(ReportFields reportfields) {
		this.reportfields = reportfields;
	}

	public ReportQuery getReportquery() {
		return reportquery;
	}

	/**
	 * No check that the query is part of reportqueries; the two slots are set independently.
	 */
	public void setReportquery(ReportQuery reportquery) {
		this.reportquery = reportquery;
	}

	public ReportField getReportfield() {
		return reportfield;
	}

	public void setReportfield(ReportField reportfield) {
		this.reportfield = reportfield;
	}
	
}
