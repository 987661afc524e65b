package kd.scm.pbd.business;

/**
 * The cost model spread service of the purchasing base data: the shared library's service of the
 * same name (custom columns, entry infos, the sheet of a cost model), under this package.
 */
public class PbdCostModelSpreadService extends kd.scm.common.costmodel.PbdCostModelSpreadService {
}
