package lanvirel.yu.cache;

import lanvirel.yu.task.TaskResult;

/**
 * Receives cached and network results through the same doResonse method.
 */
public  interface CacheResponse {
    /**
     *  当请务成功访问后返回的数据
     * @param data 返回的数据体
     */
    void doResonse(Object data);

    /**
     * 请求失败后的错信息
     * @param data
     */
    void doError(TaskResult data);
}
