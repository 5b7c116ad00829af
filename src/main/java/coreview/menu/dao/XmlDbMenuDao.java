/*
 * Converts a site's menu tree between database rows and an XmlDataSet, and builds WebSiteMenu
 * objects from that XML. Rows are stored per SITE_ID with ELEMENT_ID, ELEMENT_PID, ELEMENT_SEQ,
 * ELEMENT_NM and ELEMENT_TEXT, and any other attributes are packed into a JSON column.
 * getXmlDataSet reads all rows in one query and rebuilds the tree by recursing through setMenuXml,
 * while setXmlDataSet walks the XML with transform and writes every row in one sitemapTransform
 * call. The root row has ELEMENT_PID "ROOT" and keeps the site's last-modified time in its JSON,
 * which getLastModified reads back.
 */
package coreview.menu.dao;

import fenlevex.data.DataSet;
import fenlevex.data.InteractionBean;
import fenlevex.data.ResourceException;
import fenlevex.data.XmlDataSet;
import fenlevex.log.Logger;
import fenlevex.util.CollectionFactory;
import fenlevex.util.StringUtil;
import fenlevex.util.XmlJsonUtil;
import fenlevex.util.json.JSONObject;
import fenlevex.xml.XMLReferer;

import coreview.layout.dao.XmlDbDao;
import coreview.menu.entity.WebSiteMenu;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class XmlDbMenuDao
    extends XmlMenuDao
{
    private static final String LOG_ID = "<t:XmlDbMenuDao> ";

    /**
     * Uses getSourceInfo() as the site ID for the static lookup. A ResourceException gives 0,
     * which is the same value returned when no root row exists.
     */
    public long getLastModified()
    {
        long lastModified = 0;
        try {
            lastModified = this.getLastModified( this.getSourceInfo() );
        } catch ( ResourceException re ) {
            re.printStackTrace();
        }
        return lastModified;
    }

    /**
     * Only filename reaches the database, as the site ID; dir appears only in the log line. Any
     * exception is printed and gives null.
     */
    public WebSiteMenu getWebSiteMenu( String dir, String filename )
    {
        long startTime = System.currentTimeMillis();

        Logger.info.println( LOG_ID + "load menu dbms:" + dir + " name:" + filename );
        Logger.info.print( LOG_ID + "LOADING MENU ITEM " );

        // This is the same map instance that is handed to WebSiteMenu below, so the returned menu
        // shares it with this DAO.
        Map menuMap = this.getMenuMap();
        try {
            XmlDataSet xds = this.getXmlDataSet( filename );
            // The clearing happens only after the database read succeeds, so a failed read leaves
            // the previous maps untouched.
            menuMap.clear();
            this.getContentDirList().clear();
                
            // The returned map is read by the keys "siteName", "domain" and "menuList", and by no
            // other keys.
            Map<String, Object> processMap = this.processXmlDoc( xds );
            String siteName = (String)processMap.get( "siteName" );
            String domain = (String)processMap.get( "domain" );
            List menuList = (List)processMap.get( "menuList" );

            this.setSiteXmlDataSet( xds );
            WebSiteMenu siteMenu = new WebSiteMenu( siteName, menuList, menuMap, this.getMenuMapForIndex(), this.getContentDirList() );
            siteMenu.setParam( "name", siteName );
            siteMenu.setParam( "domain", domain );
            this.processPluginSitemap( siteMenu );

            Logger.info.println( LOG_ID + "load menu info sucess. loadtime:" + ( System.currentTimeMillis() - startTime ) );
            return siteMenu;

        } catch ( Exception e ) {
            e.printStackTrace();
            Logger.err.println( LOG_ID + "load menu dbms[" + filename + "] fail. " + e.toString() );
        }

        return null;
    }


    /**
     * Returns an empty XmlDataSet with no /site-menu node when the query finds no rows for the
     * site.
     */
    public static XmlDataSet getXmlDataSet( String siteId )
        throws ResourceException
    {
        XmlDataSet xds = new XmlDataSet();

        InteractionBean ib = new InteractionBean();
        DataSet input = new DataSet();
        input.put( "SITE_ID", siteId );
        DataSet output = ib.execute( "system/sitemap/sitemapSelect", input );

        if ( output.getCount( "SITE_ID" ) > 0 ) {
            // The ELEMENT_PID index is built first, because the lookups by parent below and in
            // setMenuXml search that column.
            output.makeKeyIndex( "ELEMENT_PID" );
            int siteMenuIdx = output.findValueIndex( "ELEMENT_PID", "ROOT" );
            // The root row's SITE_ID is used as the parent key of the top menus, since
            // setXmlDataSet stores the root with ELEMENT_ID equal to the site ID.
            String siteID = output.getText( "SITE_ID", siteMenuIdx );

            // site-menu Element
            xds.put( "/site-menu", null );
            // Root-level flags such as propagation and last-modified live only in the root row's
            // JSON, not in separate columns.
            JSONObject siteMenuJson = new JSONObject( output.getText( "JSON", siteMenuIdx ) );
            XmlJsonUtil.setValueIfExist( xds, "/site-menu/@name",   output.getText(   "ELEMENT_NM", siteMenuIdx ) );
            XmlJsonUtil.setValueIfExist( xds, "/site-menu/@domain", output.getText( "ELEMENT_TEXT", siteMenuIdx ) );
            XmlJsonUtil.setValueIfExist( xds, "/site-menu/@authorizerIdPropagation", siteMenuJson, "authorizerIdPropagation" );
            XmlJsonUtil.setValueIfExist( xds, "/site-menu/@propagation", siteMenuJson, "propagation" );
            XmlJsonUtil.setValueIfExist( xds, "/site-menu/@last-modified", siteMenuJson, "last-modified" );

            // site-menu/topmenu Element
            String topMenuXpath = "/site-menu/topmenu";
            int[] topMenuIdxs = output.findValueIndexArray( "ELEMENT_PID", siteID );
            // Sorts the top menus by ELEMENT_SEQ, so the XML order follows the stored sequence and
            // not the row order.
            Map map = getChildTreeMap( topMenuIdxs, output );
            Iterator<Integer> iter = map.keySet().iterator();
            for( ; iter.hasNext(); ) {
                int seq = iter.next();
                int topMenuIdx = (Integer)map.get( seq );
                String xpath = topMenuXpath;
                xds.add( xpath, null );
                // XPath positions are 1-based and ELEMENT_SEQ is 0-based, so seq 0 becomes
                // topmenu[1]. Because each add appends a node, this assumes the sequences run 0,
                // 1, 2 without gaps, as transform writes them.
                xpath = xpath + '[' + ( seq + 1 ) + "]/";
                setMenuXml( xds, xpath, output, topMenuIdx );
            }
            
            Logger.debug.println( LOG_ID + " generated sitemap XmlDataSet from database" );
        }

        return xds;
    }

    public static void setXmlDataSet( String siteId, XmlDataSet sitemapXmlDs )
        throws ResourceException
    {
        long currentTimeMillis = System.currentTimeMillis();
        // A last-modified property on the data set overrides the current time. A non-numeric value
        // makes Long.valueOf throw NumberFormatException.
        String modifiedTimeProp = sitemapXmlDs.getProperty( "last-modified" );
        if ( StringUtil.hasLength( modifiedTimeProp ) )
            currentTimeMillis = Long.valueOf( modifiedTimeProp );

        Set<String> idDuplSet = new HashSet<String>();
        // The site ID is seeded into the set so that no menu can take the root row's ELEMENT_ID.
        idDuplSet.add( siteId );

        Logger.debug.println( LOG_ID + "start import sitemap from xml" );
        // XML TO DBIO
        XMLReferer xmlDoc = new XMLReferer( sitemapXmlDs );

        JSONObject siteMenuJson = new JSONObject();
        XmlJsonUtil.setValueIfExist( siteMenuJson, "name",          sitemapXmlDs.getText( "/site-menu/@name" ) );
        XmlJsonUtil.setValueIfExist( siteMenuJson, "authorizerIdPropagation", sitemapXmlDs.getText( "/site-menu/@authorizerIdPropagation" ) );
        XmlJsonUtil.setValueIfExist( siteMenuJson, "propagation",   sitemapXmlDs.getText( "/site-menu/@propagation" ) );
        XmlJsonUtil.setValueIfExist( siteMenuJson, "last-modified", String.valueOf( currentTimeMillis ) );

        // Moves the reader to /site-menu so that the getString calls below read its attributes.
        xmlDoc.lookup( "/site-menu" );
        String siteName   = xmlDoc.getString( "name" );
        String siteDomain = xmlDoc.getString( "domain" );

        // The root row is added first, transform appends one row per menu after it, and all of the
        // rows go to the database in the single execute below.
        DataSet input = new DataSet();
        input.add( "SITE_ID",      siteId );
        input.add( "ELEMENT_TP",   "sitemap" );
        input.add( "ELEMENT_ID",   siteId );
        input.add( "ELEMENT_PID",  "ROOT" );
        input.add( "ELEMENT_SEQ",  "0" ); 
        input.add( "ELEMENT_NM",   siteName );
        input.add( "ELEMENT_TEXT", siteDomain );
        input.add( "JSON",         siteMenuJson.toString() );

        transform( siteId, input, xmlDoc.lookup( "/site-menu/topmenu" ), siteId, idDuplSet );

        // 최종본 DB에 반영 
        InteractionBean ib = new InteractionBean();
        DataSet output = ib.execute( "system/sitemap/sitemapTransform", input );

        Logger.debug.println( LOG_ID + "success import sitemap from xml\n" + output );
    }

    /**
     * Reads only the root row, through sqlId selectByParentID with ELEMENT_PID "ROOT", and has
     * debug and SQL logging turned off. Returns 0 when no row has a JSON value.
     */
    public static long getLastModified( String siteId )
        throws ResourceException
    {
        DataSet input = new DataSet();
        input.setProperty( "skip.debugLog", "true" );
        input.setProperty( "skip.sqlLog",   "true" );
        input.put( "sqlId", "selectByParentID" );
        input.put( "SITE_ID", siteId );
        input.put( "ELEMENT_PID", "ROOT" );

        InteractionBean ib = new InteractionBean();
        DataSet output = ib.execute( "system/sitemap/sitemapSelect", input );

        if ( output.getCount( "JSON" ) > 0 ) {
            JSONObject siteMenuJson = new JSONObject( output.getText( "JSON" ) );
            return siteMenuJson.getLong( "last-modified" );
        } else {
            return 0L;
        }
    }

    /**
     * Writes the row at idx as one menu under xpath, which must end with '/'. It then recurses for
     * the rows whose ELEMENT_PID equals this row's ELEMENT_ID, so the depth of the tree is limited
     * only by the data.
     */
    private static void setMenuXml( XmlDataSet xds, String xpath, DataSet output, int idx )
    {
        JSONObject elementJson = new JSONObject( output.getText( "JSON", idx ) );
        String menuId = output.getText( "ELEMENT_ID", idx );

        // menu @id, @name ( = ELEMENT_ID, ELEMENT_NM )
        XmlJsonUtil.setValueIfExist( xds, xpath + "@id",   output.getText(  "ELEMENT_ID", idx ) );
        XmlJsonUtil.setValueIfExist( xds, xpath + "@name", output.getText( "ELEMENT_NM",  idx ) );

        // menu attributes ( = JSON:menu )
        if ( elementJson.has( "menu" ) ) {
            // The "menu" sub-object holds the values written back as XML attributes, mirroring how
            // transform builds it.
            JSONObject menuJson = elementJson.getJSONObject( "menu" );
            XmlJsonUtil.setValueIfExist( xds, xpath + "@deviceRegx", menuJson, "deviceRegx" );
            XmlJsonUtil.setValueIfExist( xds, xpath + "@parent-id",  menuJson, "parent-id" );
            XmlJsonUtil.setValueIfExist( xds, xpath + "@order",      menuJson, "order" );
            XmlJsonUtil.setValueIfExist( xds, xpath + "@authorizer", menuJson, "authorizer" );
            XmlJsonUtil.setValueIfExist( xds, xpath + "@propagation", menuJson, "propagation" );
            // The key is removed so that the loop below, which turns each remaining JSON key into
            // a child element, does not also emit it as a "menu" element.
            elementJson.remove( "menu" );
        }

        // ELEMENT_TEXT holds the menu's url, which transform stores there.
        XmlJsonUtil.setValueIfExist( xds, xpath + "url",  output.getText( "ELEMENT_TEXT", idx ) );

        Iterator<String> elemIter = elementJson.keys();
        for ( ; elemIter.hasNext(); ) {
            String nodeName = elemIter.next();
            String targetXpath = xpath + nodeName;
            Object childObject = elementJson.get( nodeName );
            XmlJsonUtil.jsonToXml( xds, targetXpath, childObject, 0 );
        }

        // if exist, child ( = rows whose ELEMENT_PID == this ELEMENT_ID )
        int[] childIdxs = output.findValueIndexArray( "ELEMENT_PID", menuId );
        if ( childIdxs.length > 0 ) {
            // One child container is created, and then one child/menu node is appended per child
            // row in ELEMENT_SEQ order, indexed as seq + 1 like the top menus.
            xds.add( xpath + "child", null );
            Map map = getChildTreeMap( childIdxs, output );
            Iterator<Integer> iter = map.keySet().iterator();
            for( ; iter.hasNext(); ) {
                int seq = iter.next();
                int targetIdx = (Integer)map.get( seq );
                String childXpath = xpath + "child/menu";
                xds.add( childXpath, null );
                childXpath = childXpath + '[' + ( seq + 1 ) + "]/";
                setMenuXml( xds, childXpath, output, targetIdx );
            }
        }
    }

    /**
     * Maps each row's ELEMENT_SEQ to its row index, and the TreeMap makes iteration run in
     * ascending sequence. For example, idxs {4, 7} with sequences 1 and 0 give {0:7, 1:4}. Rows
     * that share a sequence overwrite each other, so only the last of them is kept.
     */
    private static Map<Integer, Integer> getChildTreeMap( int[] idxs, DataSet ds )
    {
        Map<Integer, Integer> map = new TreeMap<Integer, Integer>();
        int ic = idxs.length;

        for( int i=0; i<ic; i++ ) {
            int idx = idxs[i];
            map.put( ds.getInt( "ELEMENT_SEQ", idx ), idx );
        }

        return map;
    }

    /**
     * Appends one row to input for each sibling node that xmlDoc.next() yields, and then recurses
     * into that node's child/menu nodes. The shared idDuplSet keeps ELEMENT_IDs distinct across
     * the whole site.
     */
    private static void transform( String siteId, DataSet input, XMLReferer xmlDoc, String parentId, Set<String> idDuplSet )
    {
        int index = 0;
        for( ; xmlDoc.next(); ) {
            JSONObject json = new JSONObject();

            String xmlDocStringId = xmlDoc.getString( "id" );
            String name = xmlDoc.getString( "name" );

            // Menus without a name are stored as "untitled".
            if ( ! StringUtil.hasLength( name ) )
                name = "untitled";

            String url = xmlDoc.find( "url" ).getText();
            // An explicit id attribute is used as it is. Otherwise the ID is built from parentId
            // and the sibling index run through fillZero with width 2.
            String id = StringUtil.hasLength( xmlDocStringId ) ? xmlDocStringId : parentId + StringUtil.fillZero( String.valueOf( index ), 2 );
            int idSeq = 1;
            // On a collision the index is ignored, and suffixes are tried from 1 upward on the
            // same parent until one of them is not yet in the set.
            while( idDuplSet.contains( id ) ) {
                id = parentId + StringUtil.fillZero( String.valueOf( idSeq ), 2 );
                idSeq++;
            }
            idDuplSet.add( id );

            // ===== json ================================
            JSONObject element = new JSONObject();
            XmlJsonUtil.setValueIfExist( element, "deviceRegx",  xmlDoc.getString( "deviceRegx" ) );
            XmlJsonUtil.setValueIfExist( element, "authorizer",  xmlDoc.getString( "authorizer" ) );
            XmlJsonUtil.setValueIfExist( element, "parent-id",   xmlDoc.getString( "parent-id" ) );
            XmlJsonUtil.setValueIfExist( element, "order",       xmlDoc.getString( "order" ) );
            XmlJsonUtil.setValueIfExist( element, "propagation", xmlDoc.getString( "propagation" ) );
            XmlJsonUtil.setValueIfExist( json,    "menu", element );

            XmlJsonUtil.extractToJson( xmlDoc, "content-dir",  json );
            XmlJsonUtil.extractToJson( xmlDoc, "base-url",     json );
            XmlJsonUtil.extractToJson( xmlDoc, "another-url",  json, true );
            XmlJsonUtil.extractToJson( xmlDoc, "auth",         json );
            XmlJsonUtil.extractToJson( xmlDoc, "layout",       json );
            XmlJsonUtil.extractToJson( xmlDoc, "visual",       json );
            XmlJsonUtil.extractToJson( xmlDoc, "active",       json );
            XmlJsonUtil.extractToJson( xmlDoc, "css",          json );
            XmlJsonUtil.extractToJson( xmlDoc, "xsl",          json );
            XmlJsonUtil.extractToJson( xmlDoc, "hold",         json );
            XmlJsonUtil.extractToJson( xmlDoc, "memo",         json );
            XmlJsonUtil.extractToJson( xmlDoc, "command-class",json );
            XmlJsonUtil.extractToJson( xmlDoc, "param",        json, true );
            XmlJsonUtil.extractToJson( xmlDoc, "bizxpress",    json );

            // The mark, lookup and reset calls surround the publish lookup so that the reads that
            // follow, and the sibling loop, continue from this menu's node.
            xmlDoc.mark();
            xmlDoc.lookup( "publish" );

            String publishSourceUrl = xmlDoc.find( "source-url" ).getText();

            // A publish object is stored only when source-url is non-empty, and then time-gap and
            // min-page-size are copied with it.
            if ( StringUtil.hasLength( publishSourceUrl ) ) {
                element = new JSONObject();
                XmlJsonUtil.extractToJson( xmlDoc, "source-url",   element );
                XmlJsonUtil.extractToJson( xmlDoc, "time-gap",     element );
                XmlJsonUtil.extractToJson( xmlDoc, "min-page-size",element );
                XmlJsonUtil.setValueIfExist( json, "publish", element );
            }

            xmlDoc.reset();

            // ===== opClause ============================

            input.add( "SITE_ID",      siteId );
            input.add( "ELEMENT_TP",   "sitemap" );
            input.add( "ELEMENT_ID",   id );
            input.add( "ELEMENT_PID",  parentId );
            input.add( "ELEMENT_SEQ",  index );
            input.add( "ELEMENT_NM",   name );
            input.add( "ELEMENT_TEXT", url );
            input.add( "JSON",         json );

            // ===== child ===============================
            xmlDoc.mark();
            xmlDoc.lookup( "child/menu" );

            // This menu's final ID becomes the children's ELEMENT_PID, which is what getXmlDataSet
            // and setMenuXml search on.
            transform( siteId, input, xmlDoc, id, idDuplSet );
            xmlDoc.reset();

            // ELEMENT_SEQ is the 0-based position among siblings, which is the numbering that
            // getXmlDataSet turns into position seq + 1.
            index++;
        }
    }

    /**
     * Builds a WebSiteMenu from XML held in memory, without a database read. The layout XML is
     * parsed first and its map is set on the new DAO before processXmlDoc is called. Unlike
     * getWebSiteMenu, this method sets no name or domain parameters and runs no plugin sitemap
     * processing, and any exception propagates to the caller.
     */
    public static WebSiteMenu getWebSiteMenuFromXds( XmlDataSet sitemapXDS, XmlDataSet layoutXDS )
        throws Exception
    {
        XmlDbDao layoutDao = new XmlDbDao();
        Map layoutStore = CollectionFactory.getDefaultMap();
        List deviceList = CollectionFactory.getDefaultList();
        layoutDao.processXmlDoc( layoutXDS, layoutStore, deviceList );
        layoutDao.setLayoutXmlDataSet( layoutXDS );

        XmlDbMenuDao dao = new XmlDbMenuDao();
        dao.setLayoutMap( layoutStore );

        Map<String, Object> processMap = dao.processXmlDoc( sitemapXDS );

        String siteName = (String)processMap.get( "siteName" );
        String domain   = (String)processMap.get( "domain" );
        List menuList   = (List)processMap.get( "menuList" );

        return new WebSiteMenu( siteName, menuList, dao.getMenuMap(), dao.getMenuMapForIndex(), dao.getContentDirList() );
    }
}
