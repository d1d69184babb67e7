/*
 * CRS resource queries selected by a mode flag. SrvmHelperTest exercises methods with these
 * signatures using '-f' for profile and '-v' for runtime attributes, and sees other modes refused.
 */
package oracle.tfa.crs;

import java.util.HashMap;
import java.util.List;

public interface SrvmHelperWrapper
{
  String getResourceParamValue(String sourceNode, String resourceName, String parameter, String mode) throws Exception;

  HashMap<String, List<HashMap<String, String>>> getResourceParamValue(String sourceNode, List<String> listResource, String node, String mode) throws Exception;

  HashMap<String, List<HashMap<String, String>>> queryCrs(String crsHome, List<String> listResource, String mode) throws Exception;

  void queryCrs(String crsHome, String mode) throws Exception;
}
