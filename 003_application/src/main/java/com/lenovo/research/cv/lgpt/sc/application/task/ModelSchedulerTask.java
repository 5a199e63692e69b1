/*
 * Supervises the model and NLP worker processes and the models loaded into them, according to the
 * mode that ModelSchedulerConfig reports. Two 20-second health checks restart a failed service
 * unless the mode is IDLE or the last restart was under two minutes ago. doModelSchedule applies a
 * mode change by killing, restarting, loading or unloading processes in parallel with
 * CompletableFuture. An unload job on a static ThreadPoolTaskScheduler runs outside
 * HIGH_PERFORMANCE mode. Every operation that changes processes takes ModelLock's write lock with
 * tryLock, so a busy lock makes that round skip rather than wait.
 */
package com.lenovo.research.cv.lgpt.sc.application.task;

import com.lenovo.research.cv.lgpt.sc.application.api.IEmbeddingService;
import com.lenovo.research.cv.lgpt.sc.application.api.IModelSchedulerRepository;
import com.lenovo.research.cv.lgpt.sc.application.config.EndpointConfig;
import com.lenovo.research.cv.lgpt.sc.application.config.ModelLock;
import com.lenovo.research.cv.lgpt.sc.application.config.ModelSchedulerConfig;
import com.lenovo.research.cv.lgpt.sc.application.exception.ApplicationBaseException;
import com.lenovo.research.cv.lgpt.sc.application.exception.ExceptionEnum;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ModelName;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ModelStatus;
import com.lenovo.research.cv.lgpt.sc.application.pojo.entity.ScheduleModel;
import com.lenovo.research.cv.lgpt.sc.application.pojo.po.ModelCallRecordPo;
import com.lenovo.research.cv.lgpt.sc.application.repository.ModelCallRecordRepository;
import com.lenovo.research.cv.lgpt.sc.application.service.IModelSchedulerService;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.stereotype.Component;

@Component
public class ModelSchedulerTask implements InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(ModelSchedulerTask.class);

    @Autowired
    ModelSchedulerConfig modelSchedulerConfig;

    @Autowired
    private IModelSchedulerService modelSchedulerService;

    @Autowired
    private ModelCallRecordRepository modelCallRecordRepository;

    @Autowired
    private IEmbeddingService embeddingService;

    @Autowired
    private IModelSchedulerRepository modelSchedulerRepository;

    @Autowired
    private EndpointConfig endpointConfig;

    /**
     * Static and set at class load, so the two-minute window also holds back any NLP restart in
     * the first two minutes after loading. It is reset on each restart attempt.
     */
    private static LocalDateTime nlpLastStartupTime = LocalDateTime.now();

    private static LocalDateTime modelLastStartupTime = LocalDateTime.now();

    /**
     * Static and shared by all instances; afterPropertiesSet initializes it and schedules doUnload
     * on it.
     */
    private static final ThreadPoolTaskScheduler taskScheduler = new ThreadPoolTaskScheduler();

    /**
     * Handle of the periodic doUnload job. It is null or cancelled while no job is active, which
     * the mode methods check before rescheduling. It is volatile because scheduler threads and
     * callers of doModelSchedule read it.
     */
    private static volatile ScheduledFuture<?> scheduledFuture;

    @Autowired
    private ModelLock modelLock;



    // 检查lgpt服务是否就绪，未就绪重启进程并加载模型
    @Scheduled(fixedRate = 20 * 1000, initialDelay = 120 * 1000)
    private void reStartModelService(){
        // The health check comes first, so a healthy service never touches the lock or the restart
        // timestamp.
        try {
            if (modelSchedulerRepository.heathCheck()){
                log.info("------------------------- Model Service Running --------------------");
                return;
            }
            if (modelSchedulerConfig.getScheduleModel().equals(ScheduleModel.IDLE)) {
                log.error("------------------------- Model Service Not Ready --------------------");
                return;
            }
            // 2分钟内不重启轮询
            if (modelLastStartupTime != null && Duration.between(modelLastStartupTime, LocalDateTime.now()).getSeconds() <= 2 * 60){
                log.error("------------------------- Model Service Not Ready --------------------");
                return;
            }
            // tryLock does not block: if an unload or another restart holds the lock, this round
            // does nothing and the next tick 20 s later tries again.
            if (modelLock.getOperatorLock().writeLock().tryLock()) {
                try {
                    log.error("------------------------- Model Service Not Ready, reSatrt model service --------------------");
                    // The timestamp is set before the restart, so a restart that throws still
                    // starts a new two-minute wait.
                    modelLastStartupTime = LocalDateTime.now();
                    // 重启进程
                    modelSchedulerRepository.reStartProcess(ModelName.LLM);
                    // 加载模型到内存
                    List<ModelName> modelNames = List.of(ModelName.LLM, ModelName.ME5S);
                    // After the process restarts, LLM and ME5S are loaded again with the device
                    // strategy that the scheduler service currently gives for each.
                    modelNames.forEach(modelName -> {
                        var modelStatus = modelSchedulerService.getModelSchedulerStrategy(modelName);
                        modelSchedulerRepository.loadModelToDevice(modelName, modelStatus);
                    });
                } finally {
                    modelLock.getOperatorLock().writeLock().unlock();
                }
            }
        }catch (Exception e){
            log.error(e.toString());
        }
    }

    // 检查embedding服务是否就绪，未就绪重启进程并加载模型
    @Scheduled(fixedRate = 20 * 1000, initialDelay = 120 * 1000)
    private void reStartNlpService(){
        // Follows the same sequence as reStartModelService for the embedding service, but reloads
        // only the NLP model and does not restart a process first.
        try {
            if (embeddingService.heathCheck()){
                log.info("------------------------- Nlp Service Running --------------------");
                return;
            }
            if (modelSchedulerConfig.getScheduleModel().equals(ScheduleModel.IDLE)) {
                log.error("------------------------- Nlp Service Not Ready --------------------");
                return;
            }
            // 2分钟内不重启轮询
            if (nlpLastStartupTime != null && Duration.between(nlpLastStartupTime, LocalDateTime.now()).getSeconds() <= 2 * 60){
                log.error("------------------------- Nlp Service Not Ready --------------------");
                return;
            }
            if (modelLock.getOperatorLock().writeLock().tryLock()) {
                try {
                    log.error("------------------------- Nlp Service Not Ready, reSatrt Nlp service --------------------");
                    nlpLastStartupTime = LocalDateTime.now();
                    var modelStatus = modelSchedulerService.getModelSchedulerStrategy(ModelName.NLP);
                    modelSchedulerRepository.loadModelToDevice(ModelName.NLP, modelStatus);
                } finally {
                    modelLock.getOperatorLock().writeLock().unlock();
                }
            }
        }catch (Exception e){
            log.error(e.toString());
        }
    }

    // 定时卸载模型
    public void doUnload(){
        // Run every 60 s by taskScheduler. It asks unloadScheduler about all five models, then
        // kills a process only when every model that process hosts is in killModels.
        try {
            List<ModelName> modelNames = List.of(ModelName.LLM,ModelName.ME5S,ModelName.NLP, ModelName.CLIP_TEXT, ModelName.CLIP_IMAGE);
            List<ModelName> modelServiceModels = List.of(ModelName.LLM,ModelName.ME5S,ModelName.CLIP_IMAGE, ModelName.CLIP_TEXT);
            List<ModelName> nlpServiceModels = List.of(ModelName.NLP);
            Set<ModelName> killModels = new HashSet<>();
            // unloadScheduler returns a name only in IDLE mode after the idle interval has passed;
            // otherwise it unloads the model itself, or leaves it, and returns null.
            modelNames.forEach(modelName->{
                var currKillModel =  unloadScheduler(modelName);
                if (currKillModel != null){
                    killModels.add(currKillModel);
                }
            });
            // 如果某个进程下的所有模型都被卸载，则kill进程
            if (killModels.containsAll(modelServiceModels)){
                modelSchedulerRepository.killProcess(ModelName.LLM);
            }

            if (killModels.containsAll(nlpServiceModels)){
                modelSchedulerRepository.killProcess(ModelName.NLP);
            }
        }catch (Exception e){
            log.error(e.toString());
        }
    }

    // 定期删除模型调用记录
    @Scheduled(fixedRate = 10 * 60 * 60 * 1000, initialDelay = 1000)
    public void doDeleteRecorde(){
        // Runs every 36,000,000 ms (ten hours), first one second after start, and prunes call
        // records for each of the five models.
        try {
            List<ModelName> modelNames = List.of(ModelName.LLM,ModelName.ME5S,ModelName.NLP,ModelName.CLIP_IMAGE,ModelName.CLIP_TEXT);
            modelNames.forEach(modelName-> modelCallRecordRepository.deleteRecordsBeforeMaxBeginTime(modelName.getValue()));
        }catch (Exception e){
            log.error(e.toString());
        }
    }

    /**
     * Applies the current mode from ModelSchedulerConfig. An ApplicationBaseException from a mode
     * method is rethrown as it is; any other exception is logged and wrapped as
     * MODEL_SCHEDULE_FAILED.
     */
    public void doModelSchedule(){
        try {

            switch (modelSchedulerConfig.getScheduleModel()){
                case HIGH_PERFORMANCE -> highPerformanceSchedule();
                case ENERGY_SAVING ->energySavingAndResourceLimitedSchedule();
                case IDLE -> idleSchedule();
            }
        }
        catch (ApplicationBaseException e) {
            log.error("doModelSchedule: {}", e.toString());
            throw e;
        }
        catch (Exception e) {
            log.error("doModelSchedule: {}", e.toString());
            throw new ApplicationBaseException(ExceptionEnum.MODEL_SCHEDULE_FAILED);
        }
    }

    // 空闲模式执行的代码
    private void idleSchedule() throws Exception {
        // Reschedules the unload job if high-performance mode cancelled it or it was never
        // started.
        if (scheduledFuture == null || scheduledFuture.isCancelled()){
            this.afterPropertiesSet();
        }
        // Both processes are killed in parallel, and get blocks until both finish, rethrowing a
        // failure from either.
        var task1 = CompletableFuture.runAsync(() -> modelSchedulerRepository.killProcess(ModelName.LLM));
        var task2 = CompletableFuture.runAsync(() -> modelSchedulerRepository.killProcess(ModelName.NLP));
        var task = CompletableFuture.allOf(task1 ,task2);
        task.get();
    }

    // 节能和资源限制模式执行的代码
    private void energySavingAndResourceLimitedSchedule() throws Exception {
        // As in idleSchedule, this makes sure the periodic unload job is active before the
        // processes are adjusted.
        if (scheduledFuture == null || scheduledFuture.isCancelled()){
            this.afterPropertiesSet();
        }
        // Restarts the model process only if its health check fails. The four unload tasks below
        // chain on this task, so they run only after it completes.
        var task1 = CompletableFuture.runAsync(() -> {
            if (!modelSchedulerRepository.heathCheck()){
                modelSchedulerRepository.reStartProcess(ModelName.LLM);
            }
        });
        var task4 = CompletableFuture.runAsync(() -> {
            // Example: if the NLP service is down and the strategy gives 0 GPU layers, then 0 > -2
            // and the process is restarted. A value of -2 or lower instead leads to an unload
            // below, and only if the service is healthy.
            if (!embeddingService.heathCheck() && modelSchedulerService.getModelSchedulerStrategy(ModelName.NLP).getGpuLayers() > -2){
                modelSchedulerRepository.reStartProcess(ModelName.NLP);
            }
            if (embeddingService.heathCheck() && modelSchedulerService.getModelSchedulerStrategy(ModelName.NLP).getGpuLayers() <= -2){
                modelSchedulerService.unload(ModelName.NLP);
            }
        });
        var task2 = task1.thenAcceptAsync((res)->modelSchedulerRepository.unloadModel(ModelName.LLM));
        var task3 = task1.thenAcceptAsync((res)->modelSchedulerRepository.unloadModel(ModelName.ME5S));
        var task5 = task1.thenAcceptAsync((res)->modelSchedulerRepository.unloadModel(ModelName.CLIP_IMAGE));
        var task6 = task1.thenAcceptAsync((res)->modelSchedulerRepository.unloadModel(ModelName.CLIP_TEXT));
        // Waits for the NLP task and all four unloads. The restart task is included indirectly
        // through the unloads that depend on it.
        var task = CompletableFuture.allOf(task4 ,task2, task3, task5, task6);
        task.get();
    }

    // 高性能模式执行的代码
    private void highPerformanceSchedule() throws InterruptedException, ExecutionException{
        // Cancelling with interruption stops periodic unloading, so models loaded in this mode
        // stay resident.
        if (scheduledFuture != null && !scheduledFuture.isCancelled()){
            scheduledFuture.cancel(true);
        }
        // NLP is handled in parallel with the rest: a GPU-layer value of exactly -2 quits its
        // process, and any other value loads the model with that strategy.
        var nlpTask = CompletableFuture.runAsync(() -> {
            var modelStatus = modelSchedulerService.getModelSchedulerStrategy(ModelName.NLP);
            if (modelStatus.getGpuLayers() == -2){
                modelSchedulerRepository.quitProcess(ModelName.NLP);
            }
            else {
                modelSchedulerRepository.loadModelToDevice(ModelName.NLP, modelStatus);
            }
        });
        var startModelTask = CompletableFuture.runAsync(() -> {
            modelSchedulerRepository.reStartProcess(ModelName.ME5S);
        });
        // Blocks until the process restart finishes, so the load and unload calls below run
        // against the restarted process.
        startModelTask.get();
        List<CompletableFuture<Void>> tasks = new ArrayList<>();
        var modelNames = List.of(ModelName.LLM,ModelName.ME5S,ModelName.CLIP_IMAGE, ModelName.CLIP_TEXT);
        modelNames.forEach(
                modelName -> {
                    var task = CompletableFuture.runAsync(() -> {
                        var modelStatus = modelSchedulerService.getModelSchedulerStrategy(modelName);
                        // Each model picks its own action from its strategy: exactly -2 unloads it
                        // and any other value loads it. The four run concurrently.
                        if (modelStatus.getGpuLayers() == -2){
                            modelSchedulerRepository.unloadModel(modelName);
                        }
                        else {
                            modelSchedulerRepository.loadModelToDevice(modelName, modelStatus);
                        }
                    });
                    tasks.add(task);
                }
        );
        var taskArray = tasks.toArray(new CompletableFuture[0]);
        var allTask = CompletableFuture.allOf(taskArray);
        // Waits for every model task first and then for the NLP task, so an exception from either
        // surfaces here through get.
        allTask.get();
        nlpTask.get();

    }


    // 卸载模型
    private ModelName unloadScheduler(ModelName modelName){
        // 根据卸载策略进行模型卸载
        log.info("-------------------------------------------------start unload for {}", modelName.getValue());
        // Finds the model's most recent call. When there is none, the idle time defaults to one
        // day (86,400 s), so a model that was never called counts as long idle.
        ModelCallRecordPo modelCallRecordPo = modelCallRecordRepository.SelectLastCallByModelName(modelName.getValue());
        LocalDateTime now  = LocalDateTime.now();
        Duration duration = Duration.ofDays(1);

        if (modelCallRecordPo != null){
            duration = Duration.between(modelCallRecordPo.getBeginTime(), now);
            log.info("-------------------------------------------------start unload for {}, get time {}", modelName.getValue(), duration.getSeconds());
        }

        // Example: with unloadInterval 600 and a last call 700 s ago, 700 > 600 and the unload
        // path runs. An interval of 0 or below turns unloading off.
        if ( duration.getSeconds() > modelSchedulerConfig.getUnloadInterval() && modelSchedulerConfig.getUnloadInterval() > 0){
            log.info("-------------------------------------------------EXE start unload for {}, get time {}", modelName.getValue(), duration.getSeconds());
            log.info("Executor model unload for {}",Optional.ofNullable(modelCallRecordPo));
            ReentrantReadWriteLock.WriteLock writeLock = modelLock.getOperatorLock().writeLock();
            // If the write lock is held by a restart or another operation, the model is left
            // loaded and null is returned.
            if (writeLock.tryLock()) {
                log.info("Get corn job lock!");
                try {
                    // In IDLE mode the model is not unloaded here; its name is returned so
                    // doUnload can kill whole processes instead.
                    if (modelSchedulerConfig.getScheduleModel().equals(ScheduleModel.IDLE)){
                        return modelName;
                    }
                    modelSchedulerRepository.unloadModel(modelName);
                }
                finally {
                    writeLock.unlock();
                    log.info("Release corn job lock!");
                }
            }
        }
        return null;
    }

    /**
     * Runs once when the bean is created, and again from the idle and energy-saving paths when the
     * job handle is null or cancelled.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Also called again from idleSchedule and energySavingAndResourceLimitedSchedule, so the
        // scheduler is initialized only when it is not running yet.
        if (!taskScheduler.isRunning()) {
            taskScheduler.initialize();
        }
        // In HIGH_PERFORMANCE mode no unload job is scheduled. In other modes doUnload runs with a
        // fixed 60,000 ms delay between the end of one run and the start of the next.
        if (!modelSchedulerConfig.getScheduleModel().equals(ScheduleModel.HIGH_PERFORMANCE)){
            scheduledFuture = taskScheduler.scheduleWithFixedDelay(this::doUnload, 60 * 1000);
        }
    }
}
