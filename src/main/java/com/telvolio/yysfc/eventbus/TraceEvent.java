/*
 * Carries one integer flag; the no-argument constructor leaves it 0, which matches none of the
 * listed states.
 */
package com.telvolio.yysfc.eventbus;

/**
 * 轨迹服务状态事件: 1 启动完成, 2 启动失败, 3 已停止, 4 开启缓存
 */
public class TraceEvent {

    private int flag;

    public TraceEvent() {
    }

    public TraceEvent(int flag) {
        this.flag = flag;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
