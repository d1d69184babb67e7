/*
 * Runs the clusterware crsctl tool as "stat resource [names] -f|-v" and turns its key=value output
 * into maps of resource records for the profile (-f) or runtime (-v) caches. queryCrs must run
 * first: it checks the CRS home and stores the tool wrapper in the static m_cmdtool, which both
 * getResourceParamValue overloads then use, so all instances share the home set last.
 * executeCmdTool runs the command locally or on a named node, and getCrsResourceInfo splits the
 * output into records and indexes them. The single-resource overload also publishes the maps to
 * Global fields, extracts one parameter value and writes a cache_last document into the chosen
 * cache.
 */
package oracle.cluster.cmdtools;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.cluster.resources.PrCtMsgID;
import oracle.ops.mgmt.cluster.Constants;
import oracle.ops.mgmt.command.CommandResult;
import oracle.ops.mgmt.nativesystem.SystemFactory;
import oracle.ops.mgmt.trace.Trace;
import oracle.ops.util.Utils;
import oracle.rat.tfa.TFADbUtlHelper;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.singletons.BaseCache;
import oracle.rat.tfa.singletons.ProfileFSCache;
import oracle.rat.tfa.singletons.RuntimeFSCache;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.crs.SrvmHelperWrapper;

public class SrvmHelper implements SrvmHelperWrapper
{
 
  /**
   * Shared by every instance; null until queryCrs assigns it, and replaced on each queryCrs call.
   */
  private static CmdToolUtil  m_cmdtool;
  /**
   * Platform-specific executable name for crsctl, resolved once when the class loads.
   */
  static final String         CRSCTLUTL             = (new SystemFactory()).CreateSystem().getExeName("crsctl");
  private static final String EXE_LOC               = "bin";
 
  static final String         CRSCTL_COMMAND_STAT   = "stat";
  static final String         CRSCTL_ENTITY_RESOURCE= "resource";
  /**
   * Passed as the dependency argument of the CmdToolUtil built in getCmdToolUtil; it is null.
   */
  static final String[]       CRSCTLUTL_DEP         = null;
 
  /**
   * The crsctl flags accepted as mode: getCacheType maps -v to the runtime cache and -f to the
   * profile cache.
   */
  public static final String  CRSCTL_RUNTIME_FLAG   = "-v";
  public static final String  CRSCTL_PROFILE_FLAG   = "-f";
 
  private CmdToolUtil getCmdToolUtil(String crsHome) throws CmdToolUtilException
  {
    // crsHome is checked with CmdToolUtil.assertDir before its bin subdirectory is used as the
    // location of crsctl.
    CmdToolUtil.assertDir(crsHome, true);
    String bindir = crsHome + File.separator + EXE_LOC;
    return new CmdToolUtil(CRSCTLUTL, bindir, CRSCTLUTL_DEP);
  }
 
  /**
   * Maps a crsctl flag to the cache name used by the rest of the class: "-f" gives
   * "ProfileFSCache", "-v" gives "RuntimeFSCache", and any other flag gives null, which callers
   * treat as unsupported.
   */
  private String getCacheType(String flag)
  {
 
    String cacheType = null;
    if (flag.equals(CRSCTL_PROFILE_FLAG)) {
      cacheType = "ProfileFSCache";
    }
    else if (flag.equals(CRSCTL_RUNTIME_FLAG)) {
      cacheType = "RuntimeFSCache";
    }
    return cacheType;
  }
 
  /**
   * A null node runs crsctl on the local host; otherwise it runs on that node. A failed run throws
   * only when it produced output lines, which are joined without separators into the message; a
   * failed run with no output is returned to the caller like any other result.
   */
  private CommandResult executeCmdTool(CmdToolUtil cmdUtil, String[] args, String node) throws CmdToolUtilException
  {
    CommandResult result = null;
    String[] resultString = null;
    if (node == null) result = cmdUtil.executeLocally(args, null);
    else result = cmdUtil.execute(node, args, null, false);
 
    if (!result.getBooleanResult())
    {
      resultString = result.getResultString();
      if (resultString != null && resultString.length > 0) {
        StringBuilder errString = new StringBuilder("");
        for (int cnt = 0; cnt < resultString.length; cnt++) {
          errString.append(resultString[cnt]);
        }
 
        TFACLogger.logger.error("m_cmdtool.execute failed : " + errString.toString());
        if (node == null) throw new CmdToolUtilException(PrCtMsgID.CRSCTL_FAIL, new Object[] { errString.toString() });
        else throw new CmdToolUtilException(PrCtMsgID.CRSCTL_NODE_FAIL, new Object[] { node, errString.toString() });
      }
    }
    return result;
  }
 
  /**
   * Parse crsctl data and also does some data transformation
   *
   * @param resultString
   * @param flag
   */
  private Object[] getCrsResourceInfo(String[] resultString, String flag)
  {
 
    // For profile mode: lists of records under the key "all" and under each TYPE value.
    HashMap<String, List<HashMap<String, String>>> dbUtlCrsList = new HashMap<>();
    // For profile mode: one record per "TYPE|NAME" key; a repeated key keeps the last record.
    HashMap<String, HashMap<String, String>> dbUtlCrsHash = new HashMap<>();
    // For runtime mode: every record under its "TYPE|NAME" key, so a resource reported several
    // times keeps all its entries in output order.
    HashMap<String, List<HashMap<String, String>>> dbUtlRuntimeHash = new HashMap<>();
 
    // Returned only when flag names neither cache; then no record is stored, so both maps are
    // empty.
    Object[] retObj = new Object[] { dbUtlCrsList, dbUtlRuntimeHash };
 
    // NAME and TYPE are kept apart from the other properties and are not reset between records, so
    // a record without its own NAME or TYPE reuses the previous one.
    String recordName = "";
    String recordType = "";
    String key = "";
    String value = "";
 
    int createDocument = 0;
    int start = -1;
    int pos = -1;
    // Create a new Document
    Map<String, String> record = new ConcurrentHashMap<>();
    // Loop through all the data returned
    for (String line : resultString)
    {
      // Splits at the first '=', so "STATE=ONLINE x=y" gives key "STATE" and value "ONLINE x=y"; a
      // line starting with '=' has an empty key and its value is skipped.
      start = line.indexOf("=");
      pos = start + 1;
      if (start >= 0)
      {
        key = line.substring(0, start);
        value = line.substring(pos);
        if (key.equalsIgnoreCase("NAME")) {
          recordName = value;
        }
        else if (key.equalsIgnoreCase("TYPE")) {
          recordType = value;
        }
        else if (key != null && key.length() > 0) record.put(key, value);
      }
      else {
        // Any line without '=', such as a blank line, closes the current record.
        createDocument = 1;
      }
      // Handle new document or first iteration after all properties have
      // been parsed
      if (createDocument == 1 )
      {
       
        // Given resource name might have ASM value added in it strip
        // those. Others we don't need to care.
        try
        {
          // Keeps only the text before the first "(ora.asmgroup)", e.g. "res1(ora.asmgroup)"
          // becomes "res1"; the dot in the pattern is unescaped and matches any character.
          Matcher m = Pattern.compile("(.*?)\\(ora.asmgroup\\)").matcher(recordName);
          if (m.find()) recordName = m.group(1);
        }
        catch (Exception e)
        {
        }
        // Add those values to each record.
        record.put("NAME", recordName);
        record.put("TYPE", recordType);
        // Only need to care which cache is calling this
        try
        {
          // Copied because record is cleared and reused for the next resource; the same copy is
          // shared by every map it is added to.
          HashMap<String, String> indexedFields = new HashMap<String, String>(record);  
          // flag here is the cache name from getCacheType, not the crsctl flag.
          if (flag.equalsIgnoreCase("ProfileFSCache"))
          {
 
            dbUtlCrsHash.put(recordType+"|"+recordName, indexedFields);
            TFACLogger.logger.debug("SrvmHelper alive profile key " +recordType+"|"+recordName);
            // add to the list of all records
            if(dbUtlCrsList.containsKey("all"))
            {
              dbUtlCrsList.get("all").add(indexedFields);
            }
            else
            {
              List<HashMap<String, String>> inList = new ArrayList<HashMap<String, String>>();
              inList.add(indexedFields);
              dbUtlCrsList.put("all", inList);

            }
                      
            // add to the list of its resource type
            if (dbUtlCrsList.containsKey(recordType))
            {
              dbUtlCrsList.get(recordType).add(indexedFields);
            }
            else
            {
              List<HashMap<String, String>> inList = new ArrayList<HashMap<String, String>>();
              inList.add(indexedFields);
              dbUtlCrsList.put(recordType, inList);
              TFACLogger.logger.debug("SrvmHelper alive profile putting recordType " +recordType);
            }
          }
          else if (flag.equalsIgnoreCase("RuntimeFSCache"))
          {
            String runKey=recordType+"|"+recordName;
            if (dbUtlRuntimeHash.containsKey(runKey))
            {
               dbUtlRuntimeHash.get(runKey).add(indexedFields);
               
            }
            else
            {
              
              List<HashMap<String, String>> inList = new ArrayList<HashMap<String, String>>();
              inList.add(indexedFields);             
              dbUtlRuntimeHash.put(runKey, inList);
              TFACLogger.logger.debug("SrvmHelper alive runtime putting key " +runKey);
            }
          }
          TFACLogger.logger.debug("SrvmHelper alive indexedFields succeeded for cache type " + flag + ". Record : "
              + indexedFields.entrySet());
        }
        catch (Exception e)
        {
          TFACLogger.logger.error("SrvmHelper exception indexedFields failed for cache type " + flag + ". Record ("
              + record.entrySet() + ")", e);
        }
        createDocument = 0;
 
        record.clear();
      }
    }
    // Properties read after the last line without '=' are discarded here, so every record must be
    // closed by such a line to be kept.
    record.clear();
    if (flag.equalsIgnoreCase("ProfileFSCache"))
    {
      // Profile callers read index 0 as the list map and index 1 as the TYPE|NAME map; runtime
      // callers read only index 0.
      retObj = new Object[] { dbUtlCrsList, dbUtlCrsHash };
    }
    else if (flag.equalsIgnoreCase("RuntimeFSCache"))
    {
      retObj = new Object[] { dbUtlRuntimeHash };
    }
    return retObj;
  }
 
  /**
   * querying crs for single resource name
   * @throws Exception
   */
  @Override
  public String getResourceParamValue(String sourceNode, String resourceName, String parameter, String mode)
      throws Exception
  {
    // Returns null for a mode other than -f or -v, before any command runs.
    String cacheType = getCacheType(mode);
    if (cacheType == null)
    {
      TFACLogger.logger.error("Mode: " + mode + " not supported");
      return null;
    }
 
    BaseCache instance = null;
    if (cacheType.equals("ProfileFSCache"))
    {
      instance = ProfileFSCache.getInstance();
      // The done flag for the chosen cache is cleared before the query; this method never sets it
      // back.
      Global.setDbUtlProfileDone(false);
    }
    else
    {
      instance = RuntimeFSCache.getInstance();
      Global.setDbUtlRuntimeDone(false);
    }
 
    // Builds "stat resource <resourceName> <mode>"; queryCrs(String, String) passes an empty
    // resourceName.
    String[] param = { CRSCTL_COMMAND_STAT, CRSCTL_ENTITY_RESOURCE, resourceName, mode };
 
    // m_cmdtool must already be set by queryCrs; a null sourceNode runs the command locally.
    CommandResult cmdResult = executeCmdTool(m_cmdtool, param, sourceNode);
 
    String[] resultString = cmdResult.getResultString();
 
 
    try
    {
      if (cacheType.equalsIgnoreCase("ProfileFSCache"))
      {
        // Replaces the shared Global maps stored by any earlier call; if parsing throws, the error
        // is only logged and the earlier values stay in place.
        Object[]  rObj = getCrsResourceInfo(resultString, cacheType);
        Global.dbUtlCrsProfileList = (HashMap<String, List<HashMap<String, String>>>)rObj[0];
        Global.dbUtlCrsProfileHash = (HashMap)rObj[1];
        TFACLogger.logger.debug("SrvmHelper updating Global.dbUtlCrsProfileList.");
 
      }
      else if (cacheType.equalsIgnoreCase("RuntimeFSCache"))
      {
        Global.dbUtlCrsRuntimeList = (HashMap<String, List<HashMap<String, String>>>)getCrsResourceInfo(resultString, cacheType)[0];
        TFACLogger.logger.debug("SrvmHelper updating Global.dbUtlCrRuntimesList.");
      }
      TFACLogger.logger.debug("SrvmHelper deleteAllDocuments() succeeded for cache type " + cacheType);
      TFACLogger.logger.debug("SrvmHelper cache uid " + System.identityHashCode(instance));
    }
    catch (Exception e)
    {
      TFACLogger.logger.error("SrvmHelper deleteAllDocuments() failed for cache type " + cacheType);
    }
 
    // Stays "" when parameter is null or empty, or when no output line starts with it.
    String paramValue = "";
    if (parameter != null && parameter.length() > 0)
    {
      // find the first "parameter=value" line of the output, like grep
      String cmdOutput = Utils.getString(resultString, Constants.LINE_SEPARATOR);
      // parameter is used as an unescaped regex, anchored at the start of a line. Since '.' does
      // not match line ends, the first match stops at the end of its line.
      Matcher m = Pattern.compile("(?m)^(" + parameter + "=.*)").matcher(cmdOutput);
      if (m.find() && m.group(1) != null)
      {
        Trace.out("Resource " + resourceName + " parameter info '" + m.group(1) + "'");
        // The value is all that follows the first '=', so "X=a=b" yields "a=b". A missing
        // parameter yields "".
        String[] values = m.group(1).split("=", 2);
        if (values != null && values.length > 1)
        {
          paramValue = values[1];
        }
      }
      else
        Trace.out("Could not find the Resource " + resourceName + " parameter " + parameter + " info on " + sourceNode);
    }
 
    // Marker document recording that this cache was just refreshed; an indexing failure is logged
    // and does not stop the method.
    HashMap<String, String> record = new HashMap<>();
    // Build one document
    record.put("data_type", "cache_last");// store last cache access
    record.put("record_content", "cache_last");
 
    try
    {
      TFADbUtlHelper.indexFields(record, instance);
      TFACLogger.logger.debug("SrvmHelper alive cache_last succeeded for cache type " + cacheType + ". Record : "
          + record.entrySet());
    }
    catch (Exception e)
    {
      TFACLogger.logger.error("SrvmHelper exception cache_last failed for cache type " + cacheType + ". Record ("
          + record.entrySet() + ")");
      e.printStackTrace();
    }
    //checking from profile list 
    if (cacheType.equalsIgnoreCase("ProfileFSCache"))
    {
      // Debug logging only: each key with its record count; the Global field is null if no parse
      // has stored it yet.
      if (Global.dbUtlCrsProfileList != null) 
      {
        TFACLogger.logger.debug("SrvmHelper dbUtlCrsProfileList keyset:");
        for (String key : Global.dbUtlCrsProfileList.keySet())
        {
          int vsize =Global.dbUtlCrsProfileList.get(key).size();
          TFACLogger.logger.debug("SrvmHelper profile keyset key : "+key+". List Size : " +vsize );
        }
      }
    }
    if (cacheType.equalsIgnoreCase("RuntimeFSCache"))
    {
      if (Global.dbUtlCrsRuntimeList != null) 
      {
        TFACLogger.logger.debug("SrvmHelper dbUtlCrsRuntimeList keyset:");
        for (String key : Global.dbUtlCrsRuntimeList.keySet())
        {
          int vsize =Global.dbUtlCrsRuntimeList.get(key).size();
          TFACLogger.logger.debug("SrvmHelper runtime keyset key : "+key+". List Size : " +vsize );
        }
      }  
    }
 
    return paramValue;
  }
 
 
 
 
 
  @Override
  public HashMap<String, List<HashMap<String,String>>> getResourceParamValue(String sourceNode, List<String> listResource,  String node,  String mode)  throws Exception
{
  // Unlike the single-resource overload, an unsupported mode throws, and neither the Global fields
  // nor a cache_last document are touched; the parsed map goes back to the caller.
  String cacheType = getCacheType(mode);
  if (cacheType == null)
  {
    TFACLogger.logger.error("Mode: " + mode + " not supported");
    throw new Exception("Mode: " + mode + " not supported. Not able to execute CRS command");
  }
  
 
    
  List<String> paramList = new ArrayList<>();
  paramList.add(CRSCTL_COMMAND_STAT);
  paramList.add(CRSCTL_ENTITY_RESOURCE);
  // Each resource name becomes its own argument, e.g. [r1, r2] with -v gives "stat resource r1 r2
  // -v".
  paramList.addAll(listResource);
 
  paramList.add(mode);
 
  CommandResult cmdResult = executeCmdTool(m_cmdtool, paramList.toArray(new String[0]), sourceNode);
 
  String[] resultString = cmdResult.getResultString();
 
 
   
  if (cacheType.equalsIgnoreCase("ProfileFSCache"))
  {
    TFACLogger.logger.debug("SrvmHelper updating Global.dbUtlCrsProfileList.");
    // Returns the map of lists under "all" and under each TYPE; the TYPE|NAME map at index 1 is
    // not returned.
    return (HashMap<String, List<HashMap<String, String>>>) getCrsResourceInfo(resultString, cacheType)[0];
 
  }
  else 
  {
     TFACLogger.logger.debug("SrvmHelper updating Global.dbUtlCrRuntimesList.");
     // Runtime mode returns lists keyed by "TYPE|NAME".
     return (HashMap<String, List<HashMap<String, String>>>) getCrsResourceInfo(resultString, cacheType)[0];
  }
  
}
 
 
  
  @Override
  public HashMap<String, List<HashMap<String,String>>>  queryCrs(String crsHome, List<String> listResource, String mode) throws Exception
  {
     // A null home throws here, while the two-argument queryCrs returns silently for it.
     if (crsHome==null) {
       throw new Exception( "Could not found CRS location: " + crsHome);
      } 
      
       // Replaces the tool shared by every instance before running the query locally.
       m_cmdtool = getCmdToolUtil(crsHome);
       return getResourceParamValue(null, listResource,  null,  mode);
    }  
 
  @Override
  public void queryCrs(String crsHome, String mode) throws Exception
    {
       if (crsHome==null) {
         return;
        } 
         // Refreshes the Global maps and the cache_last document for the chosen mode; with an
         // empty resource name and a null parameter the returned value is "" and is discarded.
         m_cmdtool = getCmdToolUtil(crsHome);
          getResourceParamValue(null, "",  null,  mode);
  }
  
 
  public static void main(String[] args) throws Exception
  {
    // SrvmHelper <crs home> <-f|-v> [<resource> [<parameter>]]
    SrvmHelper helper = new SrvmHelper();
    System.out.println(helper.queryCrs(args[0], args.length > 2 ? List.of(args[2]) : List.of(), args[1]));
    // Reuses the m_cmdtool that queryCrs set just before; with arguments home -f res STATE it
    // prints what follows "STATE=" in the profile of res.
    if (args.length > 3) System.out.println(helper.getResourceParamValue(null, args[2], args[3], args[1]));
  }
}
