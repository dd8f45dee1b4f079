/*
 * Stand-in for the platform host that loads the service: it runs a data script into the stand-in
 * database, calls one service call and prints each returned row on a line of its own.
 */
package host;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ict.mservice.IntercompanyBalanceCheckServiceImpl;
import kd.fi.ict.service.IntercompanyBalanceCheckService;

import org.h2.tools.RunScript;

public class ServiceHost {

    /** Arguments each call needs, the script and the call's name included. */
    private static final Map<String, Integer> ARGUMENT_COUNTS = Map.of("check", 9, "checkAuto", 8,
            "queryBalanceDetail", 9, "queryBalanceDetailAuto", 8, "querySelfBalance", 8);
    private static final String USAGE = String.join(System.lineSeparator(),
            "usage: <data.sql> <call> <arguments...>",
            "  check <orgId> <counterOrgId> <bookTypeId> <periodId> <periodEndDate> <accountTableId> <accountNumbers> [tolerance...]",
            "  checkAuto <orgId> <bookTypeId> <periodId> <periodEndDate> <accountTableId> <accountNumbers> [tolerance...]",
            "  queryBalanceDetail <orgId> <counterOrgId> <bookTypeId> <periodId> <periodEndDate> <accountTableId> <accountNumbers>",
            "  queryBalanceDetailAuto <orgId> <bookTypeId> <periodId> <periodEndDate> <accountTableId> <accountNumbers>",
            "  querySelfBalance <orgIds> <bookTypeId> <periodId> <periodEndDate> <accountTableId> <accountNumbers>",
            "accountNumbers and orgIds are comma-separated; a tolerance is \"orgNumberA,orgNumberB,amount\"; dates are yyyy-MM-dd");

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || args.length < ARGUMENT_COUNTS.getOrDefault(args[1], Integer.MAX_VALUE)) {
            System.err.println(USAGE);
            System.exit(2);
        }
        loadScript(args[0]);
        IntercompanyBalanceCheckService service = new IntercompanyBalanceCheckServiceImpl();
        String[] a = args;
        List<Map<String, Object>> rows = switch (a[1]) {
            case "check" -> service.check(id(a[2]), id(a[3]), id(a[4]), period(a[5], a[6]), id(a[7]),
                    list(a[8]), List.of(a).subList(9, a.length));
            case "checkAuto" -> service.checkAuto(id(a[2]), id(a[3]), period(a[4], a[5]), id(a[6]),
                    list(a[7]), List.of(a).subList(8, a.length));
            case "queryBalanceDetail" -> service.queryBalanceDetail(id(a[2]), id(a[3]), id(a[4]),
                    period(a[5], a[6]), id(a[7]), list(a[8]));
            case "queryBalanceDetailAuto" -> service.queryBalanceDetailAuto(id(a[2]), id(a[3]),
                    period(a[4], a[5]), id(a[6]), list(a[7]));
            default -> service.querySelfBalance(list(a[2]).stream().map(Long::valueOf).toArray(Long[]::new),
                    id(a[3]), period(a[4], a[5]), id(a[6]), list(a[7]));
        };
        rows.forEach(System.out::println);
    }

    /** Runs an SQL script into the stand-in database. */
    public static void loadScript(String path) throws Exception {
        try (Connection connection = QueryServiceHelper.getConnection();
             Reader script = Files.newBufferedReader(Path.of(path))) {
            RunScript.execute(connection, script);
        }
    }

    /** The period as the platform hands it in: its id and its end date (yyyy-MM-dd). */
    public static DynamicObject period(String periodId, String endDate) {
        DynamicObject period = new DynamicObject();
        period.set("id", Long.valueOf(periodId));
        period.set("enddate", java.sql.Date.valueOf(endDate));
        return period;
    }

    private static long id(String text) {
        return Long.parseLong(text);
    }

    private static List<String> list(String commaSeparated) {
        return Arrays.asList(commaSeparated.split(","));
    }
}
