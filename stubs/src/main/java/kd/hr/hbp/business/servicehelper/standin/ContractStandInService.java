/* Stand-in for the host contract service: pages contracts of host table t_hlcm_contract (code 202 past the end) and stores a contract's file. */
package kd.hr.hbp.business.servicehelper.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

public class ContractStandInService {

    public Map<String, Object> listContracts(Integer pageIndex, Integer pageSize) {
        List<Map<String, Object>> data = DB.query("select fid, fnumber, fempnumber, fname, fprotocoltype from t_hlcm_contract"
                + " order by fid limit ? offset ?", new Object[]{pageSize, (pageIndex - 1) * pageSize}, rs -> {
                    List<Map<String, Object>> list = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> row = new HashMap<>();
                        row.put("id", rs.getLong(1));
                        row.put("number", rs.getString(2));
                        row.put("empnumber", rs.getString(3));
                        row.put("name", rs.getString(4));
                        row.put("protocoltype", rs.getString(5));
                        list.add(row);
                    }
                    return list;
                });
        Map<String, Object> page = new HashMap<>();
        page.put("data", data);
        page.put("totalData", DB.query("select count(1) from t_hlcm_contract", new Object[0], rs -> rs.next() ? rs.getInt(1) : 0));
        Map<String, Object> result = new HashMap<>();
        result.put("code", data.isEmpty() ? "202" : "200");
        result.put("data", page);
        return result;
    }

    public Map<String, Object> saveContractFile(Map<String, Object> param) {
        int updated = DB.execute("update t_hlcm_contract set ffileid = ?, ffilename = ?, fextname = ?, ffilesize = ? where fid = ?",
                new Object[]{param.get("fileId"), param.get("fileName"), param.get("extName"), param.get("fileSize"), param.get("id")});
        Map<String, Object> result = new HashMap<>();
        result.put("success", updated > 0);
        result.put("errormsg", updated > 0 ? "" : "contract " + param.get("number") + " not found");
        result.put("message", result.get("errormsg"));
        return result;
    }
}
