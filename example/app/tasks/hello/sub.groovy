// zero hello sub [args]: the sub-task script of task hello
def onCliTask() {
    println "Sub-task ${subTask} of task ${task}, arguments ${args}"
}
