package dz.geocontact.util;

public class ConstantsUtil {
  /**
   * ************* Constans ***********
   */
  public final static String SERVER_ADDRESS_DEFAULT = "http://203.0.113.55:8080/demoserver";
  /**
   * A fixed absolute address; unlike the methods below, it does not follow the stored host
   * preference.
   */
  public final static String ACTIVATOR_ADDRESS = "http://activator.example/activator/ActivationKey/getHostServer";

  /**
   * Fetched by CheckApkService, which reads the versionCode field of the returned JSON object and
   * treats a missing field as 0.
   */
  public static String checkUpdate() {
    return GeoContactUtil.getServerAddress() + "/apk/check";
  }

  public static String login() {
    return GeoContactUtil.getServerAddress() + "/api/login";
  }

  /**
   * Used by DownloadApkService as the DownloadManager source. That request is built without the
   * Authorization header that addToRequestQueue adds.
   */
  public static String downloadApk() {
    return GeoContactUtil.getServerAddress() + "/apk/download";
  }

  /**
   * The mcreate and mCreate endpoints are written with different casing across methods; each path
   * is sent exactly as spelled here.
   */
  public static String postTrack() {
    return GeoContactUtil.getServerAddress() + "/track/mcreate";
  }

  public static String getMedia() {
    return GeoContactUtil.getServerAddress() + "/media/rest";
  }

  public static String downloadMedia() {
    return GeoContactUtil.getServerAddress() + "/media/getFile";
  }

  /**
   * Differs from postOrders both in path and in casing ("/orderClient/mcreate" against
   * "/OrderC/mCreate"), so the two are not interchangeable.
   */
  public static String postOrder() {
    return GeoContactUtil.getServerAddress() + "/orderClient/mcreate";
  }

  public static String getTypes() {
    return GeoContactUtil.getServerAddress() + "/entityType/rest";
  }

  public static String upload() {
    return GeoContactUtil.getServerAddress() + "/entity/mupload";
  }

  public static String uploadPhoto() {
    return GeoContactUtil.getServerAddress() + "/entity/uploadPhoto";
  }

  public static String getEntities() {
    return GeoContactUtil.getServerAddress() + "/entity/rest";
  }

  public static String postPoi() {
    return GeoContactUtil.getServerAddress() + "/entity/mcreate";
  }

  public static String postEvents() {
    return GeoContactUtil.getServerAddress() + "/tasks/mcreate";
  }

  public static String getProduct() {
    return GeoContactUtil.getServerAddress() + "/product/rest";
  }

  public static String getProductCatalog() {
    return GeoContactUtil.getServerAddress() + "/product/catalog";
  }

  public static String postSurvey() {
    return GeoContactUtil.getServerAddress() + "/survey/mcreate";
  }

  public static String getEntityChanges() {
    return GeoContactUtil.getServerAddress() + "/entity/getChanges";
  }

  public static String getSurveyChanges() {
    return GeoContactUtil.getServerAddress() + "/survey/getChanges";
  }

  /**
   * Returns the same URL as getProductCRM.
   */
  public static String getProductChanges() {
    return GeoContactUtil.getServerAddress() + "/product/getChanges";
  }

  public static String getEventChanges() {
    return GeoContactUtil.getServerAddress() + "/tasks/getChanges";
  }

  public static String getTypeChanges() {
    return GeoContactUtil.getServerAddress() + "/entityType/getChanges";
  }

  public static String getQuestChanges() {
    return GeoContactUtil.getServerAddress() + "/questionnaire/getChanges";
  }

  public static String getTourChanges() {
    return GeoContactUtil.getServerAddress() + "/tour/getChanges";
  }

  /**
   * Identical to getProductChanges; both end in "/product/getChanges".
   */
  public static String getProductCRM() {
    return GeoContactUtil.getServerAddress() + "/product/getChanges";
  }

  public static String getLoad() {
    return GeoContactUtil.getServerAddress() + "/load/getChanges";
  }

  public static String loadValidate() {
    return GeoContactUtil.getServerAddress() + "/load/validate";
  }

  /**
   * Spelled with a capital C in "mCreate", unlike postTrack or postOrder.
   */
  public static String unloadCreate() {
    return GeoContactUtil.getServerAddress() + "/unload/mCreate";
  }

  public static String loadWarehouse() {
    return GeoContactUtil.getServerAddress() + "/warehouse/getAll";
  }

  public static String saveStatus() {
    return GeoContactUtil.getServerAddress() + "/track/saveStatus";
  }

  public static String getFences() {
    return GeoContactUtil.getServerAddress() + "/geoFence/getFences";
  }

  public static String getFencesChanges() {
    return GeoContactUtil.getServerAddress() + "/geoFence/getChanges";
  }

  /**
   * Routes are served under the geoFence path, as fences are.
   */
  public static String getRoutes() {
    return GeoContactUtil.getServerAddress() + "/geoFence/getRoutes";
  }

  public static String getRoutesChanges() {
    return GeoContactUtil.getServerAddress() + "/geoFence/getRoutesChanges";
  }

  public static String getOrderProductChanges() {
    return GeoContactUtil.getServerAddress() + "/orderC/getChanges";
  }

  public static String getClientChanges() {
    return GeoContactUtil.getServerAddress() + "/ClientLog/getChanges";
  }

  public static String getEntrepriseChange() {
    return GeoContactUtil.getServerAddress() + "/parametres/getSetting";
  }

  public static String postClients() {
    return GeoContactUtil.getServerAddress() + "/ClientLog/mCreate";
  }

  public static String postPayments() {
    return GeoContactUtil.getServerAddress() + "/payment/mcreate";
  }

  /**
   * Not the same endpoint as postOrder; see the note there on path and casing.
   */
  public static String postOrders() {
    return GeoContactUtil.getServerAddress() + "/OrderC/mCreate";
  }

  public static String postDelivery() {
    return GeoContactUtil.getServerAddress() + "/delivery/mCreate";
  }

  public static String postUnsold() {
    return GeoContactUtil.getServerAddress() + "/unsold/mCreate";
  }

  public static String getEntityStatus() {
    return GeoContactUtil.getServerAddress() + "/status/getChanges";
  }

  public static String uploadFile() {
    return GeoContactUtil.getServerAddress() + "/entity/uploadFile";
  }

  public static String downloadFile() {
    return GeoContactUtil.getServerAddress() + "/entity/getFile";
  }

  /**
   * A separate path from downloadFile, "/entity/downloadFile" against "/entity/getFile".
   */
  public static String downloadFile2() {
    return GeoContactUtil.getServerAddress() + "/entity/downloadFile";
  }

  /**
   * The path keeps the spelling "mobileExisteAttachment" exactly, since it is sent as written.
   */
  public static String existeAttachment() {
    return GeoContactUtil.getServerAddress() + "/entity/mobileExisteAttachment";
  }

  public static String getUserList() {
    return GeoContactUtil.getServerAddress() + "/user/getUserList";
  }

  public static String getUserRoleMobileChange() {
    return GeoContactUtil.getServerAddress() + "/affectation/getAllRoleMobile";
  }
}
