/* Stand-in for the host person service: pages persons of host table t_hrpi_person and stores a person's head picture path. */
package kd.hr.hbp.business.servicehelper.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;

public class PersonStandInService {

    public Map<String, Object> listPersons(Integer pageIndex, Integer pageSize) {
        List<Map<String, Object>> data = DB.query("select fnumber, fname from t_hrpi_person order by fid limit ? offset ?",
                new Object[]{pageSize, (pageIndex - 1) * pageSize}, rs -> {
                    List<Map<String, Object>> list = new ArrayList<>();
                    while (rs.next()) {
                        Map<String, Object> row = new HashMap<>();
                        row.put("number", rs.getString(1));
                        row.put("name", rs.getString(2));
                        list.add(row);
                    }
                    return list;
                });
        int total = DB.query("select count(1) from t_hrpi_person", new Object[0], rs -> rs.next() ? rs.getInt(1) : 0);
        Map<String, Object> result = new HashMap<>();
        result.put("data", data);
        result.put("lastPage", pageIndex * pageSize >= total);
        return result;
    }

    public Map<String, Object> saveHeadPic(String number, String path) {
        int updated = DB.execute("update t_hrpi_person set fheadsculpture = ? where fnumber = ?", new Object[]{path, number});
        Map<String, Object> result = new HashMap<>();
        result.put("success", updated > 0);
        result.put("message", updated > 0 ? "" : "person " + number + " not found");
        return result;
    }
}
